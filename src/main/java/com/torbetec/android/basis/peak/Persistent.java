/*
 * Keeps the app's settings and its watch, sync, session and firmware state in the default
 * SharedPreferences, through typed getters and setters over named keys. initDefaults must run
 * before any other method, because it is what assigns prefs; it seeds each missing key and leaves
 * stored values alone. Setters write through an editor with apply, so getters see the new value at
 * once and the disk write happens later. Getters pass their own default for an absent key, and
 * several methods share keys, such as clearSession with isLoggedIn, or clearSyncData and
 * clearWatchSettings with the per-field getters. Some setters also pass the value to Crashlytics
 * or Mixpanel, and a few values are packed: the last firmware upload as "slot;millis", counters
 * under "object.key", and anatomy as JSON.
 */
package com.torbetec.android.basis.peak;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.googlefit.GoogleFitUtil;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.ChartDataUtil;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.basis.peak.util.i18nUtil;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.core.Log;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public class Persistent {
	/**
	 * Kept as text because device_daily_goal_type is stored with putString, not putInt.
	 */
	private static final String defaultDailyGoalType = Integer.toString(0);

    /**
     * Null until initDefaults runs; every other method dereferences it, so calling any of them
     * first throws a NullPointerException.
     */
    private SharedPreferences prefs;

    public Persistent() {
    }

    /**
     * Each default is written only when its key is absent, and all of them go into one editor
     * applied together at the end. A user's choice or a value stored by a setter is never
     * overwritten, so calling this on every launch is harmless.
     */
    public final void initDefaults(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("server_domain")) editor.putString("server_domain", "app.vendor.example");
        if (!prefs.contains("basis_watch_bluetooth_name")) editor.putString("basis_watch_bluetooth_name", "Basis Peak");
        if (!prefs.contains("basis_setup_flow_complete")) editor.putBoolean("basis_setup_flow_complete", false);
        if (!prefs.contains("sync_immediately_when_connected")) editor.putBoolean("sync_immediately_when_connected", true);
        if (!prefs.contains("sync_delete_data")) editor.putBoolean("sync_delete_data", true);
        if (!prefs.contains("sync_processing_wait_time")) editor.putString("sync_processing_wait_time", "60");
        if (!prefs.contains("sync_processing_display_details")) editor.putBoolean("sync_processing_display_details", false);
        if (!prefs.contains("sync_delete_data_file")) editor.putBoolean("sync_delete_data_file", true);
        if (!prefs.contains("web_fake_data")) editor.putBoolean("web_fake_data", false);
        if (!prefs.contains("web_cache_everything")) editor.putBoolean("web_cache_everything", false);
        if (!prefs.contains("device_daily_goal_type")) editor.putString("device_daily_goal_type", defaultDailyGoalType);
        if (!prefs.contains("notify_habits")) editor.putBoolean("notify_habits", true);
        if (!prefs.contains("notify_device")) editor.putBoolean("notify_device", true);
        if (!prefs.contains("notify_tutorial_dashboard")) editor.putBoolean("notify_tutorial_dashboard", false);
        if (!prefs.contains("notify_tutorial_habit")) editor.putBoolean("notify_tutorial_habit", false);
        if (!prefs.contains("KEY_WATCH_NOTIFICATIONS_ALL")) editor.putBoolean("KEY_WATCH_NOTIFICATIONS_ALL", false);
        if (!prefs.contains("KEY_WATCH_NOTIFICATIONS_BASIS")) editor.putBoolean("KEY_WATCH_NOTIFICATIONS_BASIS", false);
        if (!prefs.contains("KEY_WATCH_NOTIFICATIONS_PHONE")) editor.putBoolean("KEY_WATCH_NOTIFICATIONS_PHONE", false);
        if (!prefs.contains("KEY_WATCH_NOTIFICATIONS_EMAIL")) editor.putBoolean("KEY_WATCH_NOTIFICATIONS_EMAIL", false);
        if (!prefs.contains("KEY_WATCH_NOTIFICATIONS_MESSAGES")) editor.putBoolean("KEY_WATCH_NOTIFICATIONS_MESSAGES", false);
        if (!prefs.contains("KEY_WATCH_NOTIFICATIONS_CALENDAR")) editor.putBoolean("KEY_WATCH_NOTIFICATIONS_CALENDAR", false);
        if (!prefs.contains("settings_units")) {
        	// The unit default comes from the current configuration locale, so it is chosen once,
        	// on the first run where the key is missing, and does not follow later locale changes.
        	Configuration conf = context.getResources().getConfiguration();
        	editor.putString("settings_units", ChartDataUtil.getTemperatureUnit(conf.locale));
        }
        if (!prefs.contains("settings_user_id")) editor.putString("settings_user_id", "");
        if (!prefs.contains("KEY_LAST_APP_LANGUAGE")) {
        	String lang = i18nUtil.getLanguage();
        	editor.putString("KEY_LAST_APP_LANGUAGE", lang);
        	// The language is reported to Crashlytics only on the run that first stores it; on
        	// later runs the key exists and this block is skipped.
        	Crashlytics.setString("app_language", lang);
        }
        // Like the keys above, this is written only when absent, so a value stored by
        // setSyncFrequency survives later calls to initDefaults.
        if (!prefs.contains("sync_frequency")) editor.putString("sync_frequency", "10");
        // apply updates the in-memory values at once and writes to disk in the background, with no
        // result reported back.
        editor.apply();
    }

	public final void setSettingsUnits(String units) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settings_units", units);
        editor.apply();
    }

    public final void setSettingsUserId(String userId) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settings_user_id", userId);
        editor.apply();
    }

    public final void setWatchNotificationsAll(boolean hasNotificationsAll) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_ALL", hasNotificationsAll);
        editor.apply();
    }

    public final boolean isWatchNotificationsAll() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_ALL", false);
    }

    public final void setWatchNotificationsBasis(boolean hasNotificationsBasis) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_BASIS", hasNotificationsBasis);
        editor.apply();
    }

    public final boolean isWatchNotificationsBasis() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_BASIS", false);
    }

    public final void setWatchNotificationsPhone(boolean hasNotificationsPhone) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_PHONE", hasNotificationsPhone);
        editor.apply();
    }

    public final boolean isWatchNotificationsPhone() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_PHONE", false);
    }

    public final void setWatchNotificationsEmail(boolean hasNotificationsEmail) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_EMAIL", hasNotificationsEmail);
        editor.apply();
    }

    public final boolean isWatchNotificationsEmail() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_EMAIL", false);
    }

    public final void setWatchNotificationsMessages(boolean hasNotificationsMessages) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_MESSAGES", hasNotificationsMessages);
        editor.apply();
    }

    public final boolean isWatchNotificationsMessages() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_MESSAGES", false);
    }

    public final void setWatchNotificationsCalendar(boolean hasNotificationsCalendar) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_CALENDAR", hasNotificationsCalendar);
        editor.apply();
    }

    public final boolean isWatchNotificationsCalendar() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_CALENDAR", false);
    }

    public final void setWatchNotificationsInstantMessages(boolean hasNotificationsInstantMessages) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_INSTANT_MESSAGES", hasNotificationsInstantMessages);
        editor.apply();
    }

    public final boolean isWatchNotificationsInstantMessages() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_INSTANT_MESSAGES", false);
    }

    public final void setWatchNotificationsOthers(boolean hasNotificationsOthers) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_WATCH_NOTIFICATIONS_OTHERS", hasNotificationsOthers);
        editor.apply();
    }

    public final boolean isWatchNotificationsOthers() {
        return prefs.getBoolean("KEY_WATCH_NOTIFICATIONS_OTHERS", false);
    }

    public final void setLastWatchDst(int dst) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_LAST_WATCH_DST", dst);
        editor.apply();
    }

    public final void setLastWatchTimezone(TimeZone tz) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_LAST_WATCH_TIMEZONE", tz.getID());
        editor.apply();
    }

    public final void setLastWatchTimeSyncDate(Date date) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("KEY_LAST_WATCH_TIME_SYNC_DATE", date.getTime());
        editor.apply();
    }

    /**
     * Stores false under KEY_TIME_SYNC_REQUIRED. clearWatchSettings sets the flag back to true,
     * and isTimeSyncRequired reads true when the key was never written.
     */
    public final void clearTimeSyncRequired(boolean requireTimeSync) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_TIME_SYNC_REQUIRED", false);
        editor.apply();
    }

    /**
     * Only the two tutorial keys are written. Any other flag string leaves the editor empty, so
     * apply changes nothing. A null flag throws a NullPointerException at the switch.
     */
    public final void setTutorialNotifyFlag(String flag, boolean state) {
        final SharedPreferences.Editor editor = prefs.edit();
        switch (flag) {
            case "notify_tutorial_dashboard":
                editor.putBoolean(flag, state);
                break;
            case "notify_tutorial_habit":
                editor.putBoolean(flag, state);
                break;
        }
        editor.apply();
    }

	public final void setServerDomain(String value) {
    	// The old value is read before the write so the log shows both. That read goes through
    	// getServerDomain, which may first rewrite a legacy stored domain.
    	Log.warn("Persistent", "Server domain changed from '" + this.getServerDomain() + "' to '" + value + "'");
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("server_domain", value);
        // A domain change also blanks uploader_id, and clearSession then blanks the refresh token
        // and email, so isLoggedIn returns false until a new login stores them again.
        editor.putString("uploader_id", "");
        editor.apply();
        clearSession();

        try {
            JSONObject props = new JSONObject();
            props.put("server_domain", value);
            // The new domain becomes a Mixpanel super property. A JSONException from building the
            // properties is only logged, and the stored domain change stands.
            Global.INSTANCE.mixPanel.registerSuperProperties(props);
        } catch (JSONException e) {
            Log.warn("Persistent", null, e);
        }
    }

    public final void setServerVersion(String value) {
    	String oldValue = this.getServerVersion();
    	// The change is logged only when a previous non-empty version differs from the new one.
    	// The first store, when the old value is still "", is silent.
    	if(!"".equals(oldValue) && !oldValue.equals(value)) Log.warn("Persistent", "Server version changed from '" + oldValue + "' to '" + value + "'");
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("server_version", value);
        editor.apply();
    }

    public final void setEmail(String email) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("email", email);
        editor.apply();
        // Besides storing the address, this tags Crashlytics reports with it.
        Crashlytics.setUserEmail(email);
    }

    public final void setCachedEmail(String email) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cached_email", email);
        editor.apply();
    }

    public final void setUploaderId(String id) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uploader_id", id);
        editor.apply();
    }

    public final void setMixpanelToken(String token) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mixpanel_token", token);
        editor.apply();
    }

    public final void setRefreshToken(String token) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("refresh_token", token);
        editor.apply();
    }

    public final void setPairedDeviceAddress(String address) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("paired_device_address", address);
        editor.apply();
    }

    /**
     * Clearing stores "" rather than removing the key, and hasPairedDevice treats "" as no device.
     * The same pattern holds for clearSerialNumber and clearHardwareVersion.
     */
    public final void clearPairedDeviceAddress() {
        setPairedDeviceAddress("");
    }

    public final void setSerialNumber(String serialNumber) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serial_number", serialNumber);
        editor.apply();
    }

    public final void clearSerialNumber() {
        setSerialNumber("");
    }

    public final void setHardwareVersion(String hardwareVersion) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hardware_version", hardwareVersion);
        editor.apply();
    }

    public final void clearHardwareVersion() {
        setHardwareVersion("");
    }

    public final void setNotifySoftwareUpdateDay(int day) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notify_software_update_day", day);
        editor.apply();
    }

    public final void setServerRetryTime(long retryTime) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("server_retry_time", retryTime);
        editor.apply();
    }

    public final void setLastAppLanguage(String language_code) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_LAST_APP_LANGUAGE", language_code);
        editor.apply();
    }

    public final void setWatchRangesRead(String ranges) {
        final SharedPreferences.Editor editor = prefs.edit();
        // The key contains spaces, and getWatchRangesRead and clearSyncData must use exactly the
        // same string.
        editor.putString("watch ranges read", ranges);
        editor.apply();
    }

    public final void setNotifyRecallDialog(boolean isEnabled) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notify_recall_dialog", isEnabled);
        editor.apply();
    }

    public final boolean isNotifyRecallDialog() {
        return prefs.getBoolean("notify_recall_dialog", false);
    }

    public final int getLastWatchDst() {
        return prefs.getInt("KEY_LAST_WATCH_DST", 0);
    }

    /**
     * With no stored ID this returns null; callers should not assume a stored zone exists
     * before setLastWatchTimezone has run.
     */
    public final TimeZone getLastWatchTimezone() {
        String tz = prefs.getString("KEY_LAST_WATCH_TIMEZONE", null);
        if (tz == null) return null;
        // An ID that TimeZone does not recognise yields the GMT zone, not null.
        return TimeZone.getTimeZone(tz);
    }

    public final Date getLastWatchTimeSyncDate() {
        // When nothing was stored, the default 0 gives a Date at the epoch, not null.
        long longDate = prefs.getLong("KEY_LAST_WATCH_TIME_SYNC_DATE", 0);
        return new Date(longDate);
    }

    public final boolean isTimeSyncRequired() {
        // Defaults to true, so a fresh install or a cleared key asks for a time sync.
        return prefs.getBoolean("KEY_TIME_SYNC_REQUIRED", true);
    }

    public final boolean isDebugMode() {
    	boolean ret = prefs.getBoolean("setting_debug_mode", false);
    	// In a non-debug build, a stored true is reported to Crashlytics and overridden to false.
    	// The stored value itself is left as is, so every later call reports it again.
    	if (!BuildConfig.DEBUG && ret) {
    		Crashlytics.logException(
    			new IllegalStateException(
    				"Debug mode shared preference is true in a build that does not allow it: "
    					+ "type=release, flavor=production"));
			ret = false;
    	}
        return ret;
    }

    public final String getServerDomain() {
    	String retValue = prefs.getString("server_domain", "");
    	// Replace a cached value of vendor.example with app.vendor.example
        if ("vendor.example".equalsIgnoreCase(retValue)) {
        	// Writing the replacement back means it is stored, not only returned, so the stored
        	// value matches from then on.
        	prefs.edit().putString("server_domain", "app.vendor.example").apply();
        	retValue = "app.vendor.example";
        }
        return retValue;
    }

    public final String getServerVersion() {
        return prefs.getString("server_version", "");
    }

    public final String getSettingsUnits() {
        // "imperial" applies only when the key is absent; once initDefaults has run, the
        // locale-based value is always there.
        return prefs.getString("settings_units", "imperial");
    }

    public final String getSettingsUserId() {
        return prefs.getString("settings_user_id", "");
    }

    public final String getUploaderId() {
        return prefs.getString("uploader_id", "");
    }

    public final String getMixpanelToken() {
        return prefs.getString("mixpanel_token", "");
    }

    public final String getRefreshToken() {
        return prefs.getString("refresh_token", "");
    }

    public final String getEmail() {
        return prefs.getString("email", "");
    }

    public final String getPairedDeviceAddress() {
        return prefs.getString("paired_device_address", "");
    }

    public final void setSyncFrequency(int value) {
    	// Stored as decimal text to match the string default seeded by initDefaults. For example,
    	// setSyncFrequency(15) stores "15", and getSyncFrequency returns 15.
    	prefs.edit().putString("sync_frequency", String.valueOf(value)).apply();
    }

    public final int getSyncFrequency() {
        // A stored string that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(prefs.getString("sync_frequency", "10"));
    }

    public final boolean isSyncDeleteData() {
        return prefs.getBoolean("sync_delete_data", true);
    }

    public final boolean isSyncProcessingDisplayDetails() {
        return prefs.getBoolean("sync_processing_display_details", false);
    }

    public final boolean isSyncDeleteDataFile() {
        return prefs.getBoolean("sync_delete_data_file", true);
    }

    public final boolean isWebFakeData() {
        return prefs.getBoolean("web_fake_data", false);
    }

    public final boolean isWebCacheEverything() {
        return prefs.getBoolean("web_cache_everything", false);
    }

    public final boolean isNotifyHabits() {
        return prefs.getBoolean("notify_habits", true);
    }

    public final int getNotifySoftwareUpdateDay() {
        // -1 means no update day has been stored.
        return prefs.getInt("notify_software_update_day", -1);
    }

    public final String getSerialNumber() {
        return prefs.getString("serial_number", "");
    }

    public final String getHardwareVersion() {
        return prefs.getString("hardware_version", "");
    }

    public final long getServerRetryTime() {
        return prefs.getLong("server_retry_time", 0);
    }

    public final String getLastAppLanguage() {
        return prefs.getString("KEY_LAST_APP_LANGUAGE", "");
    }

    public final String getWatchRangesRead() {
        return prefs.getString("watch ranges read", "");
    }

    public final boolean isLoggedIn() {
        final String token = prefs.getString("refresh_token", "");
        final String email = prefs.getString("email", "");
        // Both the refresh token and the email must be non-null and non-empty. For example, with a
        // token stored but email "" (as after clearSession), this returns false.
        return !(token == null || token.equals("")) &&
                !(email == null || email.equals(""));
    }

    public final boolean hasPairedDevice() {
        final String addy = getPairedDeviceAddress();
        // Reads through getPairedDeviceAddress, so "" (as stored by clearPairedDeviceAddress) and
        // an absent key both mean no device.
        return !(addy == null || addy.equals(""));
    }

    /**
     * Any flag other than the two tutorial keys returns false without reading prefs. A null flag
     * throws at the switch.
     */
    public final boolean isTutorialNotifyFlag(String flag) {
        switch (flag) {
            case "notify_tutorial_dashboard":
                return prefs.getBoolean(flag, false);
            case "notify_tutorial_habit":
                return prefs.getBoolean(flag, false);
            default:
                return false;
        }
    }

    public final void resetServerRetry() {
        // Both the retry time and the retry count are zeroed in a single apply.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("server_retry_time", 0);
        editor.putInt("server_retry_count", 0);
        editor.apply();
    }

    /**
     * Only the token and email are blanked. cached_email is kept, so isUserRegistered stays true
     * after a logout.
     */
    public final void clearSession() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("refresh_token", "");
        editor.putString("email", "");
        editor.apply();
    }

    public final void setDebugMode(boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("setting_debug_mode", value);
        editor.apply();
    }

    public final long getExportLastTimestamp() {
        // -1 means no export has happened yet; resetExportLastTimestamp writes back the same
        // value.
        return prefs.getLong("export_last_timestamp", -1);
    }

    public final void setExportLastTimestamp(long timestamp) {
        prefs.edit().putLong("export_last_timestamp", timestamp).apply();
    }

    public final void resetExportLastTimestamp() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("export_last_timestamp", -1);
        editor.apply();
    }

    public final void setAppLastVersion(String appVersion) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_last_version", appVersion);
        editor.apply();
    }

    public final String getAppLastVersion() {
        return prefs.getString("app_last_version", "");
    }

    public final boolean isGeoPrefEnabled() {
        return prefs.getBoolean("geo_pref_key", true);
    }

    public final void setGeoPrefEnabled(boolean enabled) {
        prefs.edit().putBoolean("geo_pref_key", enabled).apply();
    }

    public final boolean isSelfiePrefEnabled() {
        return prefs.getBoolean("selfie_pref_key", false);
    }

    public final void setSelfiePrefEnabled(boolean enabled) {
        prefs.edit().putBoolean("selfie_pref_key", enabled).apply();
    }

    public final void setGoogleFitEnabled(boolean value) {
        // The three tracking calls run before the value is stored, whichever way it is set.
        GoogleFitUtil.trackGoogleFitEvent(value);
        GoogleFitUtil.trackGoogleFitEnable(value);
        GoogleFitUtil.trackGoogleFitSetting(value);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("google_fit_enabled", value);
        editor.apply();
    }

    public final boolean isGoogleFitEnabled() {
        return prefs.getBoolean("google_fit_enabled", false);
    }

    public final void setGoogleFitLastSyncTimestamp(long timestamp) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("google_fit_last_sync_timestamp", timestamp);
        editor.apply();
    }

    public final long getGoogleFitLastSyncTimestamp() {
        return prefs.getLong("google_fit_last_sync_timestamp", 0L);
    }

    public final void setGoogleFitLastActivityEndTimestamp(long timestamp) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("google_fit_last_activity_end_timestamp", timestamp);
        editor.apply();
    }

    public final long getGoogleFitLastActivityEndTimestamp() {
        return prefs.getLong("google_fit_last_activity_end_timestamp", 0L);
    }

    public final float getGoogleFitWeight() {
    	// -1 means no weight has been stored.
    	return prefs.getFloat("google_fit_weight", -1);
    }

    public final void setGoogleFitWeight(float weight) {
    	prefs.edit().putFloat("google_fit_weight", weight).apply();
    }

    public final void setFirmwareVersion(long version) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("firmware_version", version);
        editor.apply();
        // The store comes first, and apply updates the in-memory values at once, so anything that
        // reads firmware_version right after sees the new number.
        Crashlytics.setString("firmware_version", WatchManager.getFirmwareVersionString());

        // update firmware version mixpanel super property
        MixPanelUtil.registerFirmwareSuperProperty();
    }

    public final void resetFirmwareVersion() {
        // Zero matches the default that getFirmwareVersion returns when the key is absent.
        setFirmwareVersion(0L);
    }

    public final long getFirmwareVersion() {
    	long version;
    	try {
    		version = prefs.getLong("firmware_version", 0L);
    	} catch(ClassCastException cce) {
    		// Value stored as an int: read it and store it again as a long
    		version = prefs.getInt("firmware_version", 0);
    		// Re-storing through setFirmwareVersion turns the entry into a long, so the next
    		// getLong succeeds. It also repeats the Crashlytics and Mixpanel updates that every
    		// version write makes.
    		setFirmwareVersion(version);
    	}
        return version;
    }

    public final long getLastSyncTime() {
    	return prefs.getLong("KEY_LAST_SYNC_TIME", 0);
    }

    public final void setLastSyncTime(Long last_sync_time_millis) {
    	// The boxed Long is unboxed here, so a null argument throws a NullPointerException.
    	prefs.edit().putLong("KEY_LAST_SYNC_TIME", last_sync_time_millis).apply();
    }

    /**
     * Parses the "id;millis" value written by setLastFwUpload and returns the millis only when the
     * id matches, ignoring case. For example, with "A;1234" stored, the id "a" returns 1234 and
     * "B" returns 0. An empty value also returns 0.
     */
    public final long getLastFwUploadTimestamp(String id){
        long lastFw = 0;
        String lastFwUploadString = prefs.getString("KEY_FWU_LAST_FW_UPLOAD", "");        
        if(!TextUtils.isEmpty(lastFwUploadString)){
            String lastFwUpload[] = TextUtils.split(lastFwUploadString,";");
            if(lastFwUpload.length<2){
                // A value with fewer than two parts is reported to Crashlytics, and 0 is returned
                // instead of throwing.
                Crashlytics.logException(new DataFormatException("Last FW Upload is stored using a bad format: " + lastFwUploadString));                
            }else{
                if(id.equalsIgnoreCase(lastFwUpload[0])){
                    // A second part that is not numeric makes Long.parseLong throw
                    // NumberFormatException, which is not caught here.
                    lastFw = Long.parseLong(lastFwUpload[1]);
                }
            }
        }
        return lastFw;
    }    

    public final void setLastFwUpload(String activeSlot){
        // The time recorded is the wall-clock millis at the moment of this call.
        String serializedLastFw = activeSlot + ";" + System.currentTimeMillis();
        prefs.edit().putString("KEY_FWU_LAST_FW_UPLOAD", serializedLastFw).apply();
    }

    public final void clearLastFwUpload(){
        // "" is read back as no upload, so getLastFwUploadTimestamp returns 0 for every id.
        prefs.edit().putString("KEY_FWU_LAST_FW_UPLOAD", "").apply();        
    }

    public final boolean isFirstTryOobe() {
        return prefs.getBoolean("KEY_FIRST_TRY_OOBE", true);
    }

    public final void setFirstTryOobe(boolean firstTryOobe) {
        prefs.edit().putBoolean("KEY_FIRST_TRY_OOBE", firstTryOobe).apply();
    }

    public final int getLastWatchLanguage() {
        return prefs.getInt("KEY_LAST_WATCH_LANGUAGE", 0);
    }

    public final void setLastWatchLanguage(int language) {
        prefs.edit().putInt("KEY_LAST_WATCH_LANGUAGE", language).apply();
    }

    public final void setLocaleUpdatePending(boolean flag){
        prefs.edit().putBoolean("KEY_LOCALE_UPDATE_PENDING_TO_BE", flag).apply();
    }

    public final boolean isLocaleUpdatePending(){
        return prefs.getBoolean("KEY_LOCALE_UPDATE_PENDING_TO_BE", false);
    }

    public final boolean hasDontBeASitterNudge() {
        // Any nonzero stored value counts as enabled.
        return getDontBeASitterNudgeEnabled() != 0;
    }

    public final int getDontBeASitterNudgeEnabled() {
        return prefs.getInt("dont_be_a_sitter_nudge_enabled", 0);
    }

    public final void setDontBeASitterNudgeEnabled(int value) {
        prefs.edit().putInt("dont_be_a_sitter_nudge_enabled", value).apply();
    }

    /**
     * Counter keys join the object's toString and the key with a dot. For example, an object whose
     * toString is "Home" and the key "opens" give "Home.opens", which goes from 0 to 1 on the
     * first call.
     */
    public final void incrementCounter(Object obj, String key) {
    	String name = buildCounterKey(obj, key);
    	int count = readCount(name);
    	prefs.edit().putInt(name, count + 1).apply();
    }

    public final int getCounter(Object obj, String key) {
        return readCount(buildCounterKey(obj, key));
    }

    private int readCount(String key) {
        return prefs.getInt(key, 0);
    }

    private static String buildCounterKey(Object obj, String key) {
        // A null obj throws a NullPointerException here.
        return obj.toString() + '.' + key;
    }

    public final Anatomy getAnatomy() {
        String anatomy = prefs.getString("key_anatomy", null);
        // No stored JSON means no anatomy; this is also the case after setAnatomy(null) or
        // clearWatchSettings.
        if (anatomy == null) return null;

        try {
            return Global.INSTANCE.jsonMapper.readValue(anatomy, Anatomy.class);
        } catch (IOException e) {
            Log.warn(Persistent.class.getSimpleName(), null, e);
            // A value that fails to parse is logged and reported as null, but the stored string
            // stays in place.
            return null;
        }
    }

    public final void setAnatomy(Anatomy anatomy) {
        try {
            // For a null anatomy, putString with null removes the key, which is how getAnatomy
            // comes to return null.
            String anatomyJson = anatomy == null ? null : Global.INSTANCE.jsonMapper.writeValueAsString(anatomy);
            prefs.edit().putString("key_anatomy", anatomyJson).apply();
        } catch (IOException e) {
            Log.warn(Persistent.class.getSimpleName(), null, e);
        }
    }

    public final String getCachedEmail() {
        return prefs.getString("cached_email", "");
    }

    /**
     * A user has signed in on this phone before when a login email was cached.
     */
    public final boolean isUserRegistered() {
        return !TextUtils.isEmpty(getCachedEmail());
    }

    public final String getWatchName() {
        return prefs.getString("basis_watch_bluetooth_name", "");
    }

    public final void setWatchName(String name) {
        prefs.edit().putString("basis_watch_bluetooth_name", name).apply();
    }

    public final void setNeedsSetup(boolean needsSetup) {
        // The stored flag is the inverse of the argument. For example, setNeedsSetup(true) stores
        // false under basis_setup_flow_complete.
        prefs.edit().putBoolean("basis_setup_flow_complete", !needsSetup).apply();
    }

    /**
     * The watch upload interval in minutes, from the server config; 0 when none was received.
     */
    public final int getUploadInterval() {
        return prefs.getInt("upload_interval", 0);
    }

    public final void setUploadInterval(int minutes) {
        prefs.edit().putInt("upload_interval", minutes).apply();
    }

    public final void setSerialCharacter(String serialCharacter) {
        prefs.edit().putString("serial_character", serialCharacter).apply();
    }

    public final void setFirmwareVersionToBeInstalled(String version) {
        prefs.edit().putString("firmware_version_to_be_installed", version).apply();
    }

    /**
     * When the given firmware version was last downloaded, in ms; 0 if never.
     */
    public final long getFirmwareDownloadTime(String version) {
        // There is one key per version, made by appending the version string to the prefix.
        return prefs.getLong("firmware_download_time." + version, 0);
    }

    public final void markFirmwareUpdateRequested() {
        prefs.edit().putLong("firmware_update_requested_time", System.currentTimeMillis()).apply();
    }

    public final void markFirmwareUpdateStarted() {
        prefs.edit().putLong("firmware_update_started_time", System.currentTimeMillis()).apply();
    }

    /**
     * The sync state kept for the paired watch: persisted ranges, last firmware upload, last sync.
     */
    public final void clearSyncData() {
        // The values written are the same ones the readers return for absent keys: "" ranges, 0
        // sync time, and "" for the firmware upload, which reads as 0. So the getters behave as if
        // nothing had been stored.
        prefs.edit()
                .putString("watch ranges read", "")
                .putString("KEY_FWU_LAST_FW_UPLOAD", "")
                .putLong("KEY_LAST_SYNC_TIME", 0)
                .apply();
    }

    /**
     * What was last sent to or read from the paired watch, so a new watch gets it all again.
     */
    public final void clearWatchSettings() {
        // These keys are removed rather than blanked, so the getters fall back to their defaults:
        // null anatomy and timezone, 0 interval, DST and language, and an epoch sync date. The
        // time-sync flag is set to true explicitly.
        prefs.edit()
                .remove("key_anatomy")
                .remove("upload_interval")
                .remove("KEY_LAST_WATCH_DST")
                .remove("KEY_LAST_WATCH_TIMEZONE")
                .remove("KEY_LAST_WATCH_TIME_SYNC_DATE")
                .remove("KEY_LAST_WATCH_LANGUAGE")
                .putBoolean("KEY_TIME_SYNC_REQUIRED", true)
                .apply();
    }

    public final String getRegisteredAppVersion() {
        return prefs.getString("gcm_registration_version", "");
    }

    public final void setGcmRegistrationVersion(String appVersion) {
        prefs.edit().putString("gcm_registration_version", appVersion).apply();
    }

    public final boolean isPushEnabled() {
        // The defaults differ by flag: push, recycle bin, data management and build info read true
        // when unset, and the other flags below read false.
        return prefs.getBoolean("push_enabled", true);
    }

    public final boolean isRecycleBinEnabled() {
        return prefs.getBoolean("recycle_bin_enabled", true);
    }

    public final boolean isDataManagementEnabled() {
        return prefs.getBoolean("data_management_enabled", true);
    }

    public final boolean isBuildInfoEnabled() {
        return prefs.getBoolean("build_info_enabled", true);
    }

    public final boolean isDeveloperModeEnabled() {
        return prefs.getBoolean("developer_mode_enabled", false);
    }

    public final boolean isConnectionHistoryEnabled() {
        return prefs.getBoolean("connection_history_enabled", false);
    }

    public final boolean isCertificatePinningDisabled() {
        return prefs.getBoolean("certificate_pinning_disabled", false);
    }

    public final boolean isFakeClockEnabled() {
        return prefs.getBoolean("fake_clock_enabled", false);
    }

    public final boolean showFeedItemColors() {
        return prefs.getBoolean("show_feed_item_colors", false);
    }

    // Plain access for PersistentWrapper

    public final int getPersistentInt() {
        return prefs.getInt("persistent_int", 0);
    }

    public final String getPersistentValue() {
        return prefs.getString("persistent_value", "");
    }

    /**
     * The name of a key that FeedFragment removes once the feed has loaded; "" when none.
     */
    public final String getPersistentAlias() {
        return prefs.getString("persistent_alias", "");
    }

    public final void remove(String key) {
        // Removes any key by name, such as the one named by getPersistentAlias; the getter for
        // that key then returns its default.
        prefs.edit().remove(key).apply();
    }

}
