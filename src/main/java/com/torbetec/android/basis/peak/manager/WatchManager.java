/*
 * Handles the app's side of the connected watch: it reads the watch's stored state, sends requests
 * through BGRequestManager and reacts to watch and firmware-update events posted on the Otto bus.
 * Features are gated by comparing the stored firmware version with the encoded minimum versions
 * declared at the top. The constructor fills static context and playgroundManager fields, so
 * static helpers that start services or restore media control need an instance created first. On
 * connect, the firmware version, serial number and language are read and stored. During an update,
 * transfer progress samples the charger, the upload result decides whether a notification is
 * shown, and completion reapplies watch settings and starts a sync.
 */
package com.torbetec.android.basis.peak.manager;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SyncService;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResponse;
import com.torbetec.android.ble.FirmwareVersion;
import com.torbetec.android.ble.data.ChargerResponseData;
import com.torbetec.android.ble.data.SerialNumberResponseData;
import com.torbetec.android.ble.data.Watch;
import com.torbetec.android.ble.events.FWUCompleteEvent;
import com.torbetec.android.ble.events.FWUploadCompleteEvent;
import com.torbetec.android.ble.events.MediaUnsubscribeEvent;
import com.torbetec.android.ble.events.SendingFWUSegmentEvent;
import com.torbetec.android.ble.events.WatchConnectEvent;
import com.torbetec.android.ble.events.WatchDisconnectEvent;
import com.torbetec.android.ble.requests.GetChargerStatusRequest;
import com.torbetec.android.ble.requests.SetNudgeRulesRequest;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manages the connection to the watch.
 */
public class WatchManager {

    private static final String TAG = WatchManager.class.getSimpleName();

    /**
     * Languages can be queried only from this firmware version upward; older watches are treated
     * as having no language support.
     */
    private static long languageMinVersion = FirmwareVersion.encode(1, 10, 20, 0);

    public static final long firmwareVersion1_8 = FirmwareVersion.encode(1, 8, 0, 0);
    public static final long sitterNudgeMinVersion = FirmwareVersion.encode(1, 16, 0, 0);
    public static final long mediaControlMinVersion = FirmwareVersion.encode(1, 20, 5, 0);
    public static final long firmwareVersion1_0_99 = FirmwareVersion.encode(1, 0, 99, 0);

    static {
        FirmwareVersion.encode(1, 2, 99, 0);
    }

    /**
     * Set by onFWUCompleteEvent whether or not the update succeeded, and never set back to false
     * in this class.
     */
    public static boolean firmwareUpdateComplete = false;

    /**
     * Executor on which media messages are sent to the watch.
     */
    private ExecutorService executor;

    /**
     * Created by the constructor; the static helpers below create their own BGDeviceManager or
     * BGRequestManager instances instead.
     */
    private BGDeviceManager deviceManager = null;
    /**
     * Process-wide cache filled by fetchSupportedLanguages; null means not fetched yet.
     */
    private static int[] supportedLanguages = null;
    /**
     * Charger state sampled near the end of a firmware transfer; it decides whether
     * onFWUploadCompleteEvent shows the tap-to-complete notification.
     */
    private boolean charging = false;
    /**
     * Limits the charger check to once per transfer; it is reset when a new transfer reports under
     * 10 percent.
     */
    private boolean readyForChargeCheck = true;

    private Bus bus;
    /**
     * Static so restoreMediaControl can read the media control preference; it holds whatever the
     * last constructed WatchManager received.
     */
    private static PlaygroundManager playgroundManager;

    /**
     * Application context shared by the static methods that start SyncService or post
     * notifications.
     */
    private static Context context = null;

    /**
     * Injects dependencies through the application's object graph before setting fields. The bus
     * is registered last, after the static context and playgroundManager that the handlers use
     * have been set.
     */
    public WatchManager(
            Context context,
            Bus bus,
            PlaygroundManager playgroundManager,
            ExecutorService executor
    ) {
        ((ObjectGraphProvider) context.getApplicationContext()).getObjectGraph().inject(this);
        WatchManager.context = context.getApplicationContext();
        deviceManager = new BGDeviceManager();
        this.bus = bus;
        WatchManager.playgroundManager = playgroundManager;
        this.executor = executor;

        this.bus.register(this);
    }

    /**
     * Unregisters from the bus when the object is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        bus.unregister(this);
    }

    public static String getWatchAddress() {
        return Global.INSTANCE.persistent.getPairedDeviceAddress();
    }

    /**
     * The watch's id towards the server (upload file name and device registration): its
     * Bluetooth address.
     */
    public static String getDeviceId() {
        return Global.INSTANCE.persistent.getPairedDeviceAddress();
    }

    public static String getPlatformName() {
        return "peak";
    }

    public static String getWatchModel() {
        return Watch.getModel();
    }

    public static String getWatchName() {
        return Global.INSTANCE.persistent.getWatchName();
    }

    /**
     * Returns false when there is no response, the request failed or the data is not
     * ChargerResponseData, so "not charging" also covers "unknown".
     */
    public static boolean isCharging() {
        BGResponse response = new GetChargerStatusRequest().sendAndWait();
        if (response != null && response.isSuccess() && response.getData() != null
                && response.getData() instanceof ChargerResponseData) {
            ChargerResponseData data = (ChargerResponseData) response.getData();
            return data.isCharging();
        } else {
            return false;
        }
    }

    public static void sendPhoneName() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        Log.info(TAG, "Sending phone name " + bt.getName() + " to watch");
        BGRequestManager.setPhoneName(bt.getName());
    }

    /**
     * Returns false only when no paired address is stored. Otherwise it returns true whether it
     * connected to the stored device or only started a scan for it.
     */
    public static boolean connectToStoredWatch(int slot) {
        BGDeviceManager manager = new BGDeviceManager();
        String address = Global.INSTANCE.persistent.getPairedDeviceAddress();
        if (!TextUtils.isEmpty(address)) {
            if (manager.connectStoredDevice()) {
                return true;
            } else {
                // The scan timeout is 20 seconds, which TimeUnit converts to 20000 ms before the
                // cast to int.
                manager.requestScan(false, (int) TimeUnit.SECONDS.toMillis(20), address);
                return true;
            }
        }
        return false;
    }

    /**
     * Needs the static context set by the constructor. The returned true only means the service
     * was asked to start.
     */
    public static boolean startSync() {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("runSync");
        context.startService(intent);
        return true;
    }

    public static int getAttemptCount() {
        return Global.INSTANCE.persistent.getLastWatchLanguage();
    }

    /**
     * Below languageMinVersion this returns a new empty array each time. Otherwise the first call
     * fetches from the watch and later calls return the cached array until onFWUCompleteEvent
     * refetches it.
     */
    public static int[] getSupportedLanguages() {
        if (getFirmwareVersion() < languageMinVersion) {
            return new int[0];
        }
        if (supportedLanguages == null) {
            fetchSupportedLanguages();
        }
        return supportedLanguages;
    }

    /**
     * Retrieves the current language from the watch and persists it.
     */
    private static int fetchCurrentLanguage() {
        // Returns 0 without contacting the watch when the stored firmware version is too old.
        if (getFirmwareVersion() < languageMinVersion) {
            return 0;
        }

        BGRequestManager manager = new BGRequestManager();
        int language = manager.getLanguage();
        Crashlytics.setInt("watch_language", language);
        Tracking.setPeopleProperties(Pair.create("WatchLanguage", language));
        // Persists the language after recording it as a crash-report key and a Tracking people
        // property, so all three hold the same value.
        Global.INSTANCE.persistent.setLastWatchLanguage(language);
        return language;
    }

    private static int[] fetchSupportedLanguages() {
        BGRequestManager manager = new BGRequestManager();
        supportedLanguages = manager.getSupportedLanguages();
        return supportedLanguages;
    }

    /**
     * Formats the stored version, or returns an empty string when the stored value is zero or
     * negative.
     */
    public static String getFirmwareVersionString() {
        long version = getFirmwareVersion();
        return version <= 0 ? "" : FirmwareVersion.format(version);
    }

    public static long getFirmwareVersion() {
        return Global.INSTANCE.persistent.getFirmwareVersion();
    }

    public static boolean isFirmwareSupported() {
        return FirmwareVersion.isBelowThreshold(getFirmwareVersion());
    }

    public static boolean startFirmwareUpdate() {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("runFirmwareUpdate");
        context.startService(intent);
        return true;
    }

    public static String[] getLanguageNames() {
        BGRequestManager manager = new BGRequestManager();
        return manager.getPartitionInfo();
    }

    public static void loadFirmwarePartition(int partition) {
        BGRequestManager manager = new BGRequestManager();
        partition = 1;
        manager.loadFirmware(partition);
    }

    public static void resetWatchState() {
        Global.INSTANCE.persistent.resetFirmwareVersion();
        Global.INSTANCE.persistent.clearSerialNumber();
        Global.INSTANCE.persistent.clearHardwareVersion();
        Global.INSTANCE.persistent.clearWatchSettings();
    }

    /**
     * Returns 0 and leaves the stored version unchanged when the watch gives no version. A
     * successful read overwrites the stored value that the feature gates compare against.
     */
    public static long readFirmwareVersion() {
        long magicVersion = 0;
        BGRequestManager manager = new BGRequestManager();
        FirmwareVersion firmwareVersion = manager.getFirmwareVersion();
        // Only a non-null version is stored, so a failed read never lowers the stored value to 0.
        if (firmwareVersion != null) {
            magicVersion = firmwareVersion.toLong();
            Global.INSTANCE.persistent.setFirmwareVersion(magicVersion);
        } else {
            Log.error(TAG, "Cannot read the firmware version!");
        }
        return magicVersion;
    }

    /**
     * Sends the two persisted sitter-nudge values as the enabled flag and the duration, with no
     * callback.
     */
    public static boolean applySitterNudgeSettings() {
        return setSitterNudge(null, Global.INSTANCE.persistent.hasDontBeASitterNudge(), Global.INSTANCE.persistent.getDontBeASitterNudgeEnabled());
    }

    /**
     * Returns true only to say the request task was started on a firmware at or above
     * sitterNudgeMinVersion; the watch's answer reaches the callback later. On older firmware
     * nothing is sent and the callback is never called.
     */
    public static boolean setSitterNudge(OnPostExecuteSetSitterNudgeCall callback, boolean enabled, int duration) {
        if (getFirmwareVersion() >= sitterNudgeMinVersion) {
            new SetSitterNudgeRulesRequestTask(callback, enabled, duration).execute();
            return true;
        }
        return false;
    }

    /**
     * Dropped silently on firmware below mediaControlMinVersion. Otherwise the send runs on the
     * injected executor, not the caller's thread.
     */
    public final void sendMediaMessage(final boolean playing, final String artist, final String track, final String player) {
        if (getFirmwareVersion() >= mediaControlMinVersion) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    Log.info(TAG, "MC", "Sending media message - Artist: " + artist + " Track: " + track + "  Playing: " + playing + " Player: " + player);
                    // The state byte is 2 while playing and 3 otherwise.
                    int state = (playing) ? 2 : 3;
                    // Exactly one of artist and player is sent. With no artist, the track and
                    // player go out with a null artist; otherwise the artist and track go out with
                    // a null player.
                    if (TextUtils.isEmpty(artist)) { // if artist is not present, send the track name to the device
                        BGRequestManager.updateMediaAttribute((byte)state, null, track, player);
                    } else {
                        BGRequestManager.updateMediaAttribute((byte)state, artist, track, null);
                    }
                }

            });
        }
    }

    /**
     * Re-sends the saved media control preference to the watch. It needs the static
     * playgroundManager and context set by the constructor.
     */
    public static void restoreMediaControl() {
        if (getFirmwareVersion() >= mediaControlMinVersion) {
            new EnableMediaControlTask(playgroundManager.isMediaControlEnabled(context)).execute();
        }
    }

    public static void setMediaControl(boolean enabled) {
        if (getFirmwareVersion() >= mediaControlMinVersion) {
            new EnableMediaControlTask(enabled).execute();
        }
    }

    /**
     * Runs on every completion, successful or not, and always ends by setting
     * firmwareUpdateComplete.
     */
    @Subscribe
    public void onFWUCompleteEvent(FWUCompleteEvent event) {
        Log.info(TAG, "FWUCompleteEvent: " + event);
        // Removes the tap-to-complete notification, which onFWUploadCompleteEvent posts under the
        // same id.
        NotifyUtil.cancelNotification(8);
        if (event.isSuccess()) {
            Log.info(TAG, "FWUCompleteEvent: success");
            Log.info(TAG, "updateI18N");
            fetchCurrentLanguage();
            fetchSupportedLanguages();

            Log.info(TAG, "FWUCompleteEvent: i18N checks done");

            applySitterNudgeSettings();

            restoreMediaControl();

            // Clears the stored anatomy after the settings have been sent again to the updated
            // watch.
            Global.INSTANCE.persistent.setAnatomy((Anatomy)null);

            // Need to trigger a sync here
            Intent intent = new Intent(context, SyncService.class);
            // This intent has no action, unlike the "runSync" action that startSync sets.
            context.startService(intent);

            // The completion notification is posted through the main looper, so it is shown on the
            // main thread whichever thread delivered the event.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    NotifyUtil.showActivityNotification(
                            context.getResources().getString(R.string.setup_complete_notification_title),
                            context.getResources().getString(R.string.setup_complete_notification_message),
                            MainActivity.class,
                            -1);
                }
            });
        }

        // Set outside the success branch, so a failed update also marks the update as complete.
        firmwareUpdateComplete = true;
        Log.info(TAG, "FWUCompleteEvent: finished");
    }

    /**
     * On success, saves the target firmware version and, unless the charger check saw the watch
     * charging, shows a notification with no tap target under id 8.
     */
    @Subscribe
    public void onFWUploadCompleteEvent(FWUploadCompleteEvent event) {
        Log.info(TAG, "onFWUploadCompleteEvent: " + event);
        if (event.isSuccess()) {

            // Copies the in-memory target version into the persistent store.
            Global.INSTANCE.persistent.setFirmwareVersionToBeInstalled(Global.INSTANCE.firmwareVersionToBeInstalled);

            // Relies on charging having been sampled by onFWUTransferSegmentEvent during the same
            // transfer; if no segment went past 95 percent, the value from the previous transfer
            // or the reset is used.
            if (!charging) {
                CharSequence title = context.getText(R.string.fwu_tap_to_complete_notification_content_title);
                CharSequence text = context.getText(R.string.fwu_tap_to_complete_notification_content_text);
                PendingIntent target = null;
                NotifyUtil.showNotification(title.toString(), text.toString(), target, 8);
            }
        }
    }


    /**
     * Each transfer is sampled once. Example: segments at 5, 50, 96 and 98 percent reset the flags
     * at 5, do nothing at 50, query the charger at 96 and skip the query at 98.
     */
    @Subscribe
    public void onFWUTransferSegmentEvent(SendingFWUSegmentEvent event) {
        // Values from 10 to 95 percent fall through both branches and leave the state unchanged.
        if (event.percentage < 10.0F) {
            charging = false;
            readyForChargeCheck = true;
        } else if (event.percentage > 95.0F) {
            if (readyForChargeCheck) {
                charging = isCharging();
                readyForChargeCheck = false;
            }
        }
    }

    /**
     * The firmware version is read first because fetchCurrentLanguage compares against the stored
     * version. On a first connection, skipping that read would make it return 0 without querying.
     */
    @Subscribe
    public void onWatchConnectEvent(WatchConnectEvent event) {
        if (event.isConnected()) {
            readFirmwareVersion();
            BGRequestManager manager = new BGRequestManager();
            // The serial number and serial character are stored together, and only when the watch
            // answers.
            SerialNumberResponseData serialNumber = manager.getSerialNumberResponse();
            if (serialNumber != null) {
                String value = serialNumber.getSerialNumber();
                Global.INSTANCE.persistent.setSerialNumber(value);
                value = serialNumber.getSerialCharacter().toString();
                Global.INSTANCE.persistent.setSerialCharacter(value);
            }
            fetchCurrentLanguage();
        }
    }

    @Subscribe
    public void onWatchDisconnectEvent(WatchDisconnectEvent event) {
    }

    @Subscribe
    public void onWatchMediaUnsubscribeEvent(MediaUnsubscribeEvent mediaUnsubscribeEvent) {
    }

    /**
     * Receives the result of a sitter-nudge request along with the enabled flag and duration that
     * were sent.
     */
    public interface OnPostExecuteSetSitterNudgeCall {
        void onSitterNudgeSet(Boolean success, boolean enabled, int duration);
    }

    /**
     * Sends the rule on AsyncTask's background thread, then reports the result to the optional
     * callback from onPostExecute on the main thread.
     */
    private static class SetSitterNudgeRulesRequestTask extends AsyncTask<Void, Void, Boolean> {

        private final OnPostExecuteSetSitterNudgeCall callback;
        private final boolean enabled;
        private final int duration;

        @Override
        protected Boolean doInBackground(Void... params) {
            SetNudgeRulesRequest.NudgeRule[] rules;
            // When enabled, sends a single rule carrying the requested duration; its other fields
            // are fixed values.
            if (enabled) {
                rules = new SetNudgeRulesRequest.NudgeRule[]{new SetNudgeRulesRequest.NudgeRule(0xc2, 0xfe, 0x09, 0x00, 0x11, 0x00, duration, 0x00, 0x05)};
                Log.info(TAG, "Setting 'don't be a sitter' nudge rule: mDuration=" + duration);
            } else {
                // When disabled, sends an empty rule list, which this code logs as clearing the
                // rule.
                rules = new SetNudgeRulesRequest.NudgeRule[0];
                Log.info(TAG, "Clearing 'don't be a sitter' nudge rule");
            }

            BGRequestManager requestManager = new BGRequestManager();
            return requestManager.setNudgeRules(rules);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // A null callback, as applySitterNudgeSettings passes, means the result is dropped.
            if (callback != null) {
                callback.onSitterNudgeSet(success, enabled, duration);
            }
        }

        SetSitterNudgeRulesRequestTask(OnPostExecuteSetSitterNudgeCall callback, boolean enabled, int duration) {
            this.callback = callback;
            this.enabled = enabled;
            this.duration = duration;
        }
    }

    /**
     * Writes watch setting key 21 on a background thread as 1 when enabled and 0 when disabled.
     */
    private static class EnableMediaControlTask extends AsyncTask<Void, Void, Void> {

        private final boolean enabled;

        @Override
        protected Void doInBackground(Void... params) {

            // The same key is used for both branches; only the value differs.
            if (enabled) {
                BGRequestManager.setSettingKeyValue((short) 21, (short) 1);
                Log.info(TAG, "Enable media control.");
            } else {
                BGRequestManager.setSettingKeyValue((short) 21, (short) 0);
                Log.info(TAG, "Disable media control.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        EnableMediaControlTask(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
