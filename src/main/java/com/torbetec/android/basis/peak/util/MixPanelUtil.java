package com.torbetec.android.basis.peak.util;

import android.content.Context;
import android.content.Intent;

import com.mixpanel.android.mpmetrics.GCMReceiver;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.Persistent;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelUtil {

    /**
     * Creates the Mixpanel instance every Tracking call uses, with the project token stored in
     * the preferences. Must run before anything tracks.
     */
    public static void initTracking() {
        Global.INSTANCE.mixPanel = MixpanelAPI.getInstance(Global.INSTANCE.appContext(), Global.INSTANCE.persistent.getMixpanelToken());
    }

    /**
     * Super properties that identify the user's account and preferences. A JSON failure is
     * logged and leaves out the rest.
     */
    public static JSONObject buildUserProperties(WebUserInfo userInfo) throws JSONException {
        JSONObject properties = new JSONObject();
        properties.put("UserId", userInfo.id);
        if (userInfo.settings != null) {
            properties.put("Units", userInfo.settings.units);
            properties.put("Timezone", userInfo.settings.timezone);
        }
        if (userInfo.anatomy != null) {
            properties.put("Gender", userInfo.anatomy.gender);
        }
        return properties;
    }

    /**
     * Registers the watch notification settings as super properties.
     */
    public static void registerWatchSuperProperties() {
        Persistent persistent = Global.INSTANCE.persistent;
        try {
            JSONObject properties = new JSONObject();
            properties.put("WatchNotificationsAll", persistent.isWatchNotificationsAll());
            properties.put("WatchNotificationsBasis", persistent.isWatchNotificationsBasis());
            properties.put("WatchNotificationsPhone", persistent.isWatchNotificationsPhone());
            properties.put("WatchNotificationsEmail", persistent.isWatchNotificationsEmail());
            properties.put("WatchNotificationsMessages", persistent.isWatchNotificationsMessages());
            properties.put("WatchNotificationsCalendar", persistent.isWatchNotificationsCalendar());
            properties.put("WatchNotificationsInstantMessages", persistent.isWatchNotificationsInstantMessages());
            properties.put("WatchNotificationsOthers", persistent.isWatchNotificationsOthers());
            Global.INSTANCE.mixPanel.registerSuperProperties(properties);
        } catch (JSONException e) {
            Log.error("MixPanelUtil", "JSONException: " + e.getMessage(), e);
        }
    }

    /**
     * Registers the watch's firmware version as a super property.
     */
    public static void registerFirmwareSuperProperty() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("FirmwareVersion", WatchManager.getFirmwareVersionString());
            Global.INSTANCE.mixPanel.registerSuperProperties(properties);
        } catch (JSONException e) {
            Log.error("MixPanelUtil", "JSONException: " + e.getMessage(), e);
        }
    }

    public static void flushEvents() {
        Global.INSTANCE.mixPanel.flush();
    }

    /**
     * Push messages sent by Mixpanel carry the "mp_message" extra; they are shown by Mixpanel's
     * own receiver and reported as consumed. Any other message returns false.
     */
    public static boolean handleMixpanelPush(Context context, Intent intent) {
        if (intent.getExtras() == null || !intent.getExtras().containsKey("mp_message")) {
            return false;
        }
        new GCMReceiver().onReceive(context, intent);
        return true;
    }
}
