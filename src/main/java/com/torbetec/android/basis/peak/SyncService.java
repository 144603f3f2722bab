/*
 * Runs as a sticky Android background service that reacts to watch messages over Bluetooth LE and
 * runs upload, settings, locale and firmware-update work on an injected executor. onCreate injects
 * the dependencies, publishes the instance globally and registers Bluetooth-state and bond
 * receivers; onStartCommand either attaches the message listener and registers the connection
 * manager (no action) or dispatches one of three actions. Upload and settings jobs are each
 * tracked by a future so that only one of each kind runs at a time, and their callbacks fan out to
 * the registered listeners. Every recorded result is appended to the result list and reported as
 * an analytics event, and onDestroy undoes the registrations and cancels pending work.
 */
package com.torbetec.android.basis.peak;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.activity.LoginActivity;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.i18nUtil;
import com.torbetec.android.basis.peak.watch.WatchState;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.data.RecordedDataUploadRequestData;
import com.torbetec.android.ble.data.SerialNumberResponseData;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods that read or change the listeners, the futures or the result list are synchronized
 * on the service instance, so callbacks from executor threads and calls through the binder go
 * through one monitor.
 */
public class SyncService extends Service implements ISyncService {
    /**
     * Filled in onCreate through the object graph, like every injected field here; the qualifier
     * must match the named executor binding or injection fails at link time.
     */
    @Inject
    @Named("syncServiceExecutor")
    ExecutorService executor;

    @Inject
    protected BluetoothManagerWrapper bluetoothManagerWrapper;

    @Inject
    BGRequestManager requestManager;

    @Inject
    BGDeviceManager deviceManager;

    @Inject
    FirmwareUpdateManager firmwareUpdateManager;

    @Inject
    IGattClient gattClient;

    /**
     * Action strings compared in onStartCommand; an intent must carry exactly one of these, and
     * any other non-empty action is ignored.
     */
    private static final String RUN_SYNC_ACTION = "runSync";
    private static final String RUN_LOCALE_UPDATE_ACTION = "runLocaleUpdate";
    private static final String RUN_FIRMWARE_UPDATE = "runFirmwareUpdate";

    private static final String TAG = "SyncService";

    /**
     * Non-null and not done means an upload is in flight; isRunning and runUploadRecordedDataTask
     * both rely on this.
     */
    private Future<?> syncFuture;
    /**
     * Same single-flight role as syncFuture, for the settings task.
     */
    private Future<?> settingsFuture;

    private ConnectionManager connectionManager;

    /**
     * A HashSet, so adding the same listener twice keeps one entry and notification order is not
     * fixed.
     */
    private Set<ISyncService.Listener> listeners = new HashSet<ISyncService.Listener>();
    /**
     * Null until onStartCommand attaches it; also serves as the flag that keeps it from being
     * attached twice.
     */
    private BasisGattMessageListener messageListener;
    /**
     * Read in onDestroy; only stopSyncService clears it.
     */
    private boolean notifyOnKill = true;

    /**
     * Runs before onCreate, so injected fields are still null here and must not be used.
     */
    public SyncService() {
        syncResults = SyncResultList.load();
    }

    /**
     * Each notify method calls one callback on every listener; a listener that throws is logged,
     * reported and removed through the iterator, which avoids a ConcurrentModificationException
     * and stops later notifications from reaching it.
     */
    private synchronized void notifyStart() {
        Log.i(TAG, "Starting the SyncDeviceTask");

        Iterator<ISyncService.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ISyncService.Listener listener = iterator.next();
            if (listener != null) {
                try {
                    listener.onStart();
                } catch (Exception ex) {
                    Log.e(TAG, listener.toString(), ex);
                    Crashlytics.logException(ex);
                    try {
                        iterator.remove();
                    } catch (UnsupportedOperationException | IllegalStateException uoe) {
                        Log.e(TAG, null, uoe);
                    }
                }
            }
        }
    }

    /**
     * getDescription takes this service as the context for building the description text.
     */
    private synchronized void notifyResult(SyncResult result) {
        Log.i(TAG, "Finished the SyncDeviceTask with result = " + result.getDescription(this));

        Iterator<ISyncService.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ISyncService.Listener listener = iterator.next();
            if (listener != null) {
                try {
                    listener.onResult(result);
                } catch (Exception ex) {
                    Log.e(TAG, listener.toString(), ex);
                    Crashlytics.logException(ex);
                    try {
                        iterator.remove();
                    } catch (UnsupportedOperationException | IllegalStateException uoe) {
                        Log.e(TAG, null, uoe);
                    }
                }
            }
        }
    }

    private synchronized void notifyFinish() {
        Iterator<ISyncService.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ISyncService.Listener listener = iterator.next();
            if (listener != null) {
                try {
                    listener.onFinish();
                } catch (Exception ex) {
                    Log.e(TAG, listener.toString(), ex);
                    Crashlytics.logException(ex);
                    try {
                        iterator.remove();
                    } catch (UnsupportedOperationException uoe) {
                        Log.e(TAG, null, uoe);
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, null, ise);
                    }
                }
            }
        }
    }

    /**
     * Receives only the fraction from the upload task; the task's progressTotal argument is
     * dropped before this call.
     */
    private synchronized void notifyProgress(float progress) {
        Iterator<ISyncService.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ISyncService.Listener listener = iterator.next();
            if (listener != null) {
                try {
                    listener.onProgress(progress);
                } catch (Exception ex) {
                    Log.e(TAG, listener.toString(), ex);
                    Crashlytics.logException(ex);
                    try {
                        iterator.remove();
                    } catch (UnsupportedOperationException uoe) {
                        Log.e(TAG, null, uoe);
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, null, ise);
                    }
                }
            }
        }
    }

    /**
     * Forwards firmware update status values, including the one sent in place of onComplete.
     */
    private synchronized void notifyStatus(FirmwareUpdateManager.ResponseStatus response) {
        Iterator<ISyncService.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ISyncService.Listener listener = iterator.next();
            if (listener != null) {
                try {
                    listener.onStatus(response);
                } catch (Exception ex) {
                    Log.e(TAG, listener.toString(), ex);
                    Crashlytics.logException(ex);
                    try {
                        iterator.remove();
                    } catch (UnsupportedOperationException uoe) {
                        Log.e(TAG, null, uoe);
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, null, ise);
                    }
                }
            }
        }
    }

    private synchronized void notifyCancel() {
        Iterator<ISyncService.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ISyncService.Listener listener = iterator.next();
            if (listener != null) {
                try {
                    listener.onCancel();
                } catch (Exception ex) {
                    Log.e(TAG, listener.toString(), ex);
                    Crashlytics.logException(ex);
                    try {
                        iterator.remove();
                    } catch (UnsupportedOperationException uoe) {
                        Log.e(TAG, null, uoe);
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, null, ise);
                    }
                }
            }
        }
    }

    private synchronized void notifyError(String error) {
        for (ISyncService.Listener listener : listeners) {
        }
    }

    /**
     * Fed by the firmware update listener with the transfer counters, passed through unchanged.
     */
    private synchronized void notifyTransferProgress(int current, int total) {
        Iterator<ISyncService.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ISyncService.Listener listener = iterator.next();
            if (listener != null) {
                try {
                    listener.onTransferProgress(current, total);
                } catch (Exception ex) {
                    Log.e(TAG, listener.toString(), ex);
                    Crashlytics.logException(ex);
                    try {
                        iterator.remove();
                    } catch (UnsupportedOperationException uoe) {
                        Log.e(TAG, null, uoe);
                    } catch (IllegalStateException ise) {
                        Log.e(TAG, null, ise);
                    }
                }
            }
        }
    }

    /**
     * Static delegate, so callers can read the history without a bound service instance.
     */
    public static ArrayList<Pair<Long, String>> getConnectionHistory() {
        return ConnectionManager.getConnectionHistory();
    }

    @Override
    public void onCreate() {
        // Injection must precede every use of an injected field, including the executor used later
        // in onStartCommand.
        super.onCreate();
        // Inject all dependencies
        ((BasisApplication) getApplication()).getObjectGraph().inject(this);

        Log.i(TAG, "Creating the SyncService background service");

        // Keep a static reference of this service
        Global.INSTANCE.mSyncService = this;

        // register a broadcast receiver to listen for changes in bluetooth state
        getApplicationContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // register for bond events
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Both receivers are registered on the application context, and onDestroy unregisters them
        // on that same context.
        getApplicationContext().registerReceiver(bondStateReceiver, filter);

        // Created here but registered later, on the executor, from onStartCommand; onDestroy
        // unregisters it.
        connectionManager = new ConnectionManager();
    }

    /**
     * Reacts only to upload-request messages; the checks run in order (login, watch state, server
     * backoff, stored address, connection) and the first failing one ends the handling.
     */
    private class BasisGattMessageListener extends BGMessageListener {

        @Override
        public void onDataReceived(final BGData data) {
            if (data instanceof RecordedDataUploadRequestData) {
                Log.d(TAG, "sync request message received.");

                String connectedAddress = BGDeviceManager.getDeviceAddress();
                String storedAddress = Global.INSTANCE.persistent.getPairedDeviceAddress();

                // Tracked before any gate, so the auto-start event is sent even when the sync is
                // then skipped.
                Tracking.trackEventProperty("SynStart", "StartMethod", "auto");

                // These early returns record no SyncResult and notify no listener; only the log
                // and crash report show them.
                if (!Global.INSTANCE.persistent.isLoggedIn()) {
                    Log.e(TAG, "Not logged in -> not sync'ing");
                    Crashlytics.logException(new IllegalStateException("Try syncing, but user not logged in"));

                    return;
                }

                // the watch is in the middle of a firmware update
                if (WatchState.getState() == 2 || WatchState.getState() == 1) {
                    Log.d(TAG, "Try to start sync while is updating the firmware");
                    return;
                }

                // Backoff also returns silently, with no result recorded.
                if (NetworkUtil.isServerInBackoff()) {
                    return;
                }

                storedAddress = Global.INSTANCE.persistent.getPairedDeviceAddress();
                // A null or empty paired address runs nothing and records no result; it is only
                // logged and reported.
                if (storedAddress == null || storedAddress.isEmpty()) {
                    Log.d(TAG, "Running sync on a device without ownership and the app doesn't have stored");
                    Crashlytics.logException(new IllegalStateException("Try syncing, but paired bluetooth address is null"));
                } else if (BGDeviceManager.isConnected()) {
                    // Settings are queued before the upload; each call is a no-op if a job of that
                    // kind is still running.
                    runUpdateSettingsTask();
                    runUploadRecordedDataTask();
                    MixPanelUtil.flushEvents();
                } else {
                    // When not connected, the recorded result tells a missing adapter apart from a
                    // watch that is not found; it goes through recordSyncResult only, so listeners
                    // get no onResult here.
                    boolean bluetoothExists = bluetoothManagerWrapper.getBluetoothAdapter() != null;
                    if (!bluetoothExists) {
                        SyncResult syncResult = new SyncResult(SyncResult.BLUETOOTH_DISABLED);
                        // Message and details hold the same text.
                        syncResult.message = syncResult.details = "Cannot sync because Bluetooth is disabled on the phone";
                        recordSyncResult(syncResult);
                    } else {
                        SyncResult syncResult = new SyncResult(SyncResult.WATCH_NOT_FOUND);
                        String reportDeviceName = BGDeviceManager.getDeviceName();
                        syncResult.message = syncResult.details = "Cannot sync because the connection state is "+ reportDeviceName;
                        recordSyncResult(syncResult);
                    }
                }
            }
        }
    }

    /**
     * Stops the service without showing the service-killed notification.
     */
    public final void stopSyncService(Intent intent) {
        // The flag must be cleared before stopService so that the onDestroy this stop triggers
        // sees false and skips the notification.
        Log.e(TAG, "Stopping the SyncService");

        // prevent the service-killed notification normally shown in onDestroy
        notifyOnKill = false;

        // kill the service
        stopService(intent);
    }

    @Override
    public void onDestroy() {
        // unregister the broadcast receivers
        getApplicationContext().unregisterReceiver(bluetoothStateReceiver);
        getApplicationContext().unregisterReceiver(bondStateReceiver);

        // cancel(true) interrupts a running upload; nulling the future lets a later request start
        // afresh.
        if (syncFuture != null) {
            syncFuture.cancel(true);
            syncFuture = null;
        }

        // Any firmware update in progress is cancelled along with the futures.
        firmwareUpdateManager.cancelUpdate();

        if (settingsFuture != null) {
            settingsFuture.cancel(true);
            settingsFuture = null;
        }

        // Detaches from the static request manager so incoming messages no longer call into this
        // service.
        if (messageListener != null) {
            BGRequestManager.removeMessageListener(messageListener);
            messageListener = null;
        }

        // Listeners are dropped without a final callback.
        listeners.clear();

        // Shown on every destroy except one started through stopSyncService.
        if (notifyOnKill) {
            NotifyUtil.showActivityNotification(getResources().getString(R.string.notification_service_killed_title), getResources().getString(R.string.notification_service_killed_details), LoginActivity.class, 3);
        }

        Global.INSTANCE.mixPanel.track("NavServiceShutDown", new JSONObject());

        // Pairs with the register call submitted in onStartCommand.
        connectionManager.unregister(this);

        super.onDestroy();
    }

    /**
     * Login is checked on the calling thread, while the pending-update flag is read later on the
     * executor thread, at run time.
     */
    private void runLocaleUpdate() {
        if (!Global.INSTANCE.persistent.isLoggedIn()) {
            Log.e(TAG, "Not logged in -> not sync'ing");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (Global.INSTANCE.persistent.isLocaleUpdatePending()) {
                    i18nUtil.sendLocaleToServer();
                }
            }
        });
    }

    /**
     * Starts a new upload only when none has run or the previous one is done; otherwise it just
     * logs. Task callbacks are wired to the notify methods before the task is submitted.
     */
    private synchronized void runUploadRecordedDataTask() {
        Log.d(TAG, "attempting runUploadRecordedDataTask");
        if (syncFuture == null || syncFuture.isDone()) {
            RecordedDataUploadTask task = new RecordedDataUploadTask((PowerManager) getSystemService(Context.POWER_SERVICE));
            task.addListener(new RecordedDataUploadTask.Listener() {
                @Override
                public final void onStart() {
                    notifyStart();
                }

                @Override
                public final void onProgress(float progress, int progressTotal) {
                    notifyProgress(progress);
                }

                @Override
                public final void onResult(SyncResult result) {
                    // The result is stored and reported before listeners hear of it.
                    recordSyncResult(result);
                    notifyResult(result);

                    if (result.resultCode == SyncResult.SUCCESS) {
                        // A successful upload marks the web cache dirty and then chains into a
                        // firmware update, which itself does nothing if an update is already
                        // running.
                        Global.INSTANCE.web.markDirtyCache(32);

                        startFirmwareUpdate();
                    } else {
                        // On failure the future is cleared so the next request can start a new
                        // upload at once.
                        syncFuture.cancel(true);
                        syncFuture = null;
                    }
                }
            });

            // Submitted only after the listener is attached, so no early callback from the task is
            // missed.
            syncFuture = executor.submit(task);

            notifyFinish();
        }
        else if (syncFuture != null) {
            Log.d(TAG, "not performing runUploadRecordedDataTask: done: " + syncFuture.isDone());
        }
    }

    /**
     * Start a firmware update unless one is already running.
     */
    public final synchronized void startFirmwareUpdate() {
        // The isUpdating check plus the synchronized method collapse concurrent triggers (upload
        // success, the firmware action, the locale check) into one update.
        if (!firmwareUpdateManager.isUpdating()) {
            // Maps update events onto listener callbacks: status and progress pass through,
            // completion is sent as a FILE_IO status, errors go to notifyError, and start, serial
            // number and user info are ignored.
            FirmwareUpdateListener listener = new FirmwareUpdateListener() {
                @Override
                public final void onUpdateStarted() {
                }

                @Override
                public final void onStatus(FirmwareUpdateManager.ResponseStatus response) {
                    notifyStatus(response);
                }

                @Override
                public final void onComplete() {
                    notifyStatus(FirmwareUpdateManager.ResponseStatus.FILE_IO);
                }

                @Override
                public final void onError(String error) {
                    notifyError(error);
                }

                @Override
                public final void onSerialNumber(SerialNumberResponseData responseData) {

                }

                @Override
                public final void onProgress(int current, int total) {
                    notifyTransferProgress(current, total);
                }

                @Override
                public final void onUserInfo(WebUserInfo webUserInfo) {

                }
            };

            // The listener is passed in here, so events of this update reach the service
            // listeners.
            firmwareUpdateManager.startUpdate(listener);

            notifyCancel();
        }
    }

    /**
     * Single-flight like the upload task; the adapter name, or null when no adapter exists, is
     * handed to the settings task.
     */
    private synchronized void runUpdateSettingsTask() {
        if (settingsFuture == null || settingsFuture.isDone()) {
            Log.d(TAG, "attempting runUpdateSettingsTask");

            BluetoothAdapter bluetoothAdapter = bluetoothManagerWrapper.getBluetoothAdapter();
            settingsFuture = executor.submit(new UpdateSettingsTask(bluetoothAdapter != null ? bluetoothAdapter.getName() : null));
        }
        else {
            Log.d(TAG, "not performing runUpdateSettingsTask: " + settingsFuture.isDone());
        }
    }

    @Override
    public final synchronized boolean isRunning() {
        // True only while an upload future exists and is unfinished.
        return syncFuture != null && !syncFuture.isDone();
    }

    @Override
    public final synchronized boolean isSyncing() {
        // Reports firmware update state, not upload state; isRunning covers uploads.
        return firmwareUpdateManager.isUpdating();
    }

    /**
     * Loaded in the constructor and appended to by recordSyncResult.
     */
    public SyncResultList syncResults;

    /**
     * Returns a list of the past sync results.
     */
    @Override
    public final synchronized SyncResultList getSyncResults() {
        return syncResults;
    }

    /**
     * Sets the last sync time for every result, failures included, appends it to the list, then
     * builds an analytics event classed as success, abort or error.
     */
    private synchronized void recordSyncResult(SyncResult result) {
        Global.INSTANCE.persistent.setLastSyncTime(System.currentTimeMillis());

        syncResults.add(result);

        JSONObject json = new JSONObject();
        try {
            // One decimal place; for example 12.34 is reported as "12.3".
            DecimalFormat format = new DecimalFormat("0.0");
            json.put("totalDuration", format.format(result.getDuration()));
            // Keys whose value is null are left out of the JSON by the put helpers.
            putFloat(json, "downloadDuration", result.fromValue, format);
            putFloat(json, "uploadDuration", result.toValue, format);
            putInteger(json, "bytesDownloaded", result.syncCount);
            putInteger(json, "containersDownloaded", null);
            putInteger(json, "bytesUploaded", result.uploadCount);

            boolean wasSuccess = result.resultCode == SyncResult.SUCCESS;
            if (wasSuccess) {
                Log.i(TAG, String.format("SYNC_SYN_SUCCESS - %s: %s", "SynSuccess", json));

                Global.INSTANCE.mixPanel.track("SynSuccess", json);
            } else {
                // Failures also report how much was waiting to upload, taken from recordCount.
                putInteger(json, "bytesToDownload", null);
                putInteger(json, "containersToDownload", null);
                putInteger(json, "bytesToUpload", result.recordCount);

                // These six codes count as aborts and carry a readable reason; every other
                // non-success code is treated as an error.
                boolean wasAbort = result.resultCode == SyncResult.WATCH_NOT_FOUND ||
                        result.resultCode == SyncResult.BLUETOOTH_DISABLED ||
                        result.resultCode == SyncResult.USER_CANCELLED ||
                        result.resultCode == SyncResult.NO_DATA ||
                        result.resultCode == SyncResult.UNSUPPORTED_FIRMWARE ||
                        result.resultCode == SyncResult.NOT_USERS_REGISTERED_WATCH;
                if (wasAbort) {
                    json.put("reason", result.getDescription(this));

                    Log.i(TAG, String.format("SYNC_SYN_ABORT - %s: %s", "SynAbort", json));

                    Global.INSTANCE.mixPanel.track("SynAbort", json);
                } else {
                    // Errors carry source, error, network URL and method fields instead of a
                    // reason.
                    putString(json, "source", result.category);
                    putString(json, "error", result.subCategory);
                    if (null != null)
                        json.put("watchCommand", String.format("0x%04x", (Object) null));

                    // The note is scrubbed before reporting: the uploader id becomes
                    // "<uploader-id>" and today's date and the date of
                    // DateUtil.previousHour(today), both in yyyy-MM-dd form, become "<date>".
                    String network = result.note;
                    if (null != network) {
                        // replaceAll reads its first argument as a regular expression, so the
                        // uploader id is matched as a pattern.
                        network = network.replaceAll(Global.INSTANCE.persistent.getUploaderId(), "<uploader-id>");
                        Date today = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        network = network.replaceAll(dateFormat.format(today), "<date>");
                        network = network.replaceAll(dateFormat.format(DateUtil.previousHour(today)), "<date>");

                        // strip a trailing slash or backslash
                        if (network.length() >= 2) {
                            char c = network.charAt(network.length() - 1);
                            if (c == '/' || c == '\\')
                                network = network.substring(0, network.length() - 1);
                        }
                    }
                    putString(json, "networkUrl", network);
                    putString(json, "networkMethod", result.tag);

                    Log.i(TAG, String.format("SYNC_SYN_ERROR - %s: %s", "SynError", json));

                    Global.INSTANCE.mixPanel.track("SynError", json);
                }
            }
        } catch (JSONException e) {
            // By this point the result is already stored and the last sync time set; only the
            // analytics event is lost.
            Log.i(TAG, String.format("Exception thrown creating mixpanel json for: %s", result.getDescription(this)));
        }
    }

    /**
     * Stores the number as a string, so 512 becomes "512"; null adds no key.
     */
    private static void putInteger(JSONObject json, String name, Integer value) throws JSONException {
        if (value != null) {
            json.put(name, String.valueOf(value));
        }
    }

    /**
     * Formats with the caller's pattern and skips null values.
     */
    private static void putFloat(JSONObject json, String name, Float value, DecimalFormat format) throws JSONException {
        if (value != null) {
            json.put(name, format.format(value));
        }
    }

    /**
     * Skips null so the key is absent rather than present with a null value.
     */
    private static void putString(JSONObject json, String name, String value) throws JSONException {
        if (value != null) {
            json.put(name, value);
        }
    }

    /**
     * Register a new listener.
     */
    @Override
    public final synchronized void addListener(ISyncService.Listener listener) {
        // Null is rejected up front; adding an existing listener again changes nothing.
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        listeners.add(listener);
    }

    /**
     * Unregister a listener.
     */
    @Override
    public final synchronized void removeListener(ISyncService.Listener listener) {
        // Removing a listener that was never added is silently ignored.
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        listeners.remove(listener);
    }

    /**
     * Binder for in-process clients; getService hands back this running instance through its
     * ISyncService interface.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the synchronization service.
         *
         * @return Synchronization service.
         */
        public final ISyncService getService() {
            return SyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, all pointing at the same service.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a sticky restart Android may pass a null intent, which is treated like an intent with
        // no action.
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (TextUtils.isEmpty(action)) {
            String address = Global.INSTANCE.persistent.getPairedDeviceAddress();
            boolean hasPairedDevice = address != null && !address.isEmpty();
            // With no action, the message listener is attached at most once per instance and only
            // when a paired address is stored; the connection manager is then registered on the
            // executor.
            if (messageListener == null && hasPairedDevice) {
                Log.i(TAG, "Attaching a sync listener to BasisGatt");
                messageListener = new BasisGattMessageListener();
                BGRequestManager.addMessageListener(messageListener);

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        connectionManager.register(SyncService.this);
                    }
                });
            }
        } else if (RUN_SYNC_ACTION.equals(action)) {
            // A manual sync also refreshes the locale, then queues settings and the upload, each
            // subject to its own guard.
            runLocaleUpdate();
            runUpdateSettingsTask();
            runUploadRecordedDataTask();
        } else if (RUN_FIRMWARE_UPDATE.equals(action)) {
            // The request is persisted before the update is started on the executor thread.
            Global.INSTANCE.persistent.markFirmwareUpdateRequested();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    startFirmwareUpdate();
                }
            });
        } else if (RUN_LOCALE_UPDATE_ACTION.equals(action)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only when connected and in the given watch state does it check language
                    // support; an unsupported language starts a firmware update, and
                    // runLocaleUpdate is queued in any case.
                    boolean isConnected = gattClient.getState() == IGattClient.STATE_CONNECTION_ENABLED;
                    boolean isInStandBy = WatchState.getState() == 4;

                    if (isConnected && isInStandBy) {
                        boolean supported = i18nUtil.isLanguageSupportedByWatch();
                        if (!supported) {
                            startFirmwareUpdate();
                        }
                    }
                }
            });
            runLocaleUpdate();

        }
        // START_STICKY asks Android to restart the service after it is killed; the restart arrives
        // with a null intent and re-attaches the listener through the no-action branch.
        return START_STICKY;
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    device.getAddress().equals(BGDeviceManager.getDeviceAddress());
                }
            }
        }
    };

    /**
     * Reacts to adapter on and off transitions; the intent filter already limits it to
     * state-change broadcasts.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }


            // A missing state extra defaults to STATE_OFF, so it is handled as Bluetooth being
            // turned off.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                // Show a one-time notification asking to re-enable bluetooth
                notifyOnBluetoothDisabled();

                // Disconnect runs on its own thread to keep it off the main thread that delivers
                // broadcasts.
                if (BGDeviceManager.getConnectionState() == IGattClient.STATE_DISCONNECTED)
                {
                    // disconnect the device off the main thread
                    new Thread() {
                        @Override
                        public void run() {
                            deviceManager.disconnect();
                        }
                    }.start();
                }
            } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                // Cancel the bluetooth-disabled notification
                NotifyUtil.cancelNotification(2);

                // Reconnect to the paired device after a delay
                final String currentPairedAddress = Global.INSTANCE.persistent.getPairedDeviceAddress();
                // Reconnects only with a stored paired address and while the connection is
                // uninitialized.
                if ((currentPairedAddress != null && !currentPairedAddress.isEmpty())
                        && BGDeviceManager.getConnectionState() == IGattClient.STATE_UNINITIALIZED
                        ) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // After the delay the state is checked again, so a connection made
                                // in the meantime is not followed by a second scan.
                                Thread.sleep(ConnectionManager.reconnectTimeoutMs);
                                if (BGDeviceManager.getConnectionState() == IGattClient.STATE_UNINITIALIZED) {
                                    // Scans for the stored paired address with the connection
                                    // manager's connect timeout.
                                    deviceManager.requestScan(true, ConnectionManager.connectTimeoutMs, currentPairedAddress);
                                }
                            }
                            catch (InterruptedException ie) {
                                Log.e(TAG, "Thread error", ie);
                            }
                        }
                    }.start();
                }
            }
        }
    };

    /**
     * The preference flag makes this notification appear at most once; nothing in this file clears
     * it.
     */
    private void notifyOnBluetoothDisabled() {
        // Check if this notification has already been shown
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SyncService.this.getApplicationContext());
        boolean hasAlreadyNotified = prefs.getBoolean("bluetooth_disabled_notified", false);
        if (hasAlreadyNotified) {
            return;
        }

        // Make sure this notification only shows once
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bluetooth_disabled_notified", true);
        // commit writes synchronously, so the flag is stored before the notification is built.
        editor.commit();

        // Tapping the notification opens the system request to enable Bluetooth; it uses
        // notification id 2, which the STATE_ON branch cancels.
        Intent enableDevicesIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        PendingIntent intent = PendingIntent.getActivity(SyncService.this.getApplicationContext(), 0, enableDevicesIntent, 0);
        NotifyUtil.showNotification(getResources().getString(R.string.notification_bluetooth_disabled_title), getResources().getString(R.string.notification_bluetooth_disabled_details), intent, 2);
    }
}
