/*
 * Runs a watch firmware update as one background task on the supplied executor. The task fetches
 * the user's info and hands the user id to the firmware service. When that service reports a ready
 * file, the task pushes it to the watch through the request manager, reconnecting and repeating
 * the transfer under set conditions. Progress and outcomes go back through the
 * FirmwareUpdateListener. The submitted task's Future is kept so isUpdating and cancelUpdate can
 * observe or stop it.
 */
package com.torbetec.android.basis.peak;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.service.FirmwareService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.watch.WatchState;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.data.SerialNumberResponseData;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class FirmwareUpdateManager {
    static final String TAG = FirmwareUpdateManager.class.getName();
    private final ExecutorService executor;
    RecursivePartialWakeLock wakeLock;
    IGattClient gattClient;
    BGRequestManager requestManager;
    UserService userService;
    final BGDeviceManager deviceManager;
    FirmwareService firmwareService;
    /**
     * Future of the most recent startUpdate task; null until the first start and again after
     * cancelUpdate.
     */
    private Future<Void> updateTask;

    /**
     * Outcome codes passed to listeners. SUCCESS, DISCONNECTED, FILE_IO and TRANSFER come from the
     * transfer loop here, and NOT_NEEDED comes from the firmware service's onStart callback. Other
     * values can reach the listener unchanged through onStatus.
     */
    public enum ResponseStatus {
        SERVER_GET_USER,
        SERVER_DL_FW,
        GET_WATCH_FW_VERSION,
        GET_WATCH_SN,
        FILE_IO,
        TRANSFER,
        DISCONNECTED,
        SUCCESS,
        NOT_NEEDED,
    }

    public FirmwareUpdateManager(ExecutorService executor,
                          RecursivePartialWakeLock wakeLock,
                          IGattClient gattClient,
                          BGRequestManager requestManager,
                          UserService userService,
                          FirmwareService firmwareService,
                          BGDeviceManager deviceManager){
        this.executor = executor;
        this.wakeLock = wakeLock;
        this.gattClient = gattClient;
        this.requestManager = requestManager;
        this.userService = userService;
        this.firmwareService = firmwareService;
        this.deviceManager = deviceManager;
    }

    /**
     * Submits the whole update and returns at once; a second call replaces updateTask, so only the
     * latest task is tracked by isUpdating and cancelUpdate.
     */
    public final void startUpdate(final FirmwareUpdateListener listener){
        updateTask = executor.submit(new Runnable() {

            // State shared by run, transferFirmware and the install listener of this one task.
            // downloadProgress holds the last completed step count, and installProgress the first
            // total step count reported. retryCount holds the progress before the current attempt,
            // and lastErrorCode the last failure type that produced TRANSFER.
            int installProgress;
            int downloadProgress;
            int retryCount;
            int lastErrorCode;

            {
                installProgress = 0;
                downloadProgress = 0;
                retryCount = 0;
            }

            @Override
            public void run() {
                // Marks the watch busy before any callback runs; the callbacks and catch blocks
                // below set it back to standby.
                WatchState.startFirmwareUpdate();
                listener.onUpdateStarted();
                // Reset before the transfer loop; success at the end is judged by the final
                // transfer status.
                lastErrorCode = 0;
                //user object and calculate next firmware
                Promise<WebUserInfo> promise = userService . getUserInfo();
                try {
                    // Blocks this worker thread until the user info arrives; a failure here jumps
                    // to the outer catch, which reports onComplete.
                    WebUserInfo result = promise.get();
                    listener.onUserInfo(result);
                    // The firmware service receives the user id and reports back through these
                    // callbacks; only onFileReady performs a transfer.
                    Future<Void> future = firmwareService . updateFirmware(result. id, new FirmwareService.Callbacks() {
                        @Override
                        public final void onFileReady(File file) {
                            Log.info(TAG, "FWU:12:Start firmware update");
                            Tracking.trackEvent("FirmwareUpdateStart");
                            long startTime = System.currentTimeMillis();
                            boolean bRepeat = false;
                            ResponseStatus status = null;
                            // Each pass tries one transfer. It repeats after a TRANSFER failure
                            // while lastErrorCode is 1203, or after a DISCONNECTED result once
                            // downloadProgress grew past its value at the start of that pass. For
                            // example, a first failure with error type 1203 stores it and repeats.
                            // Because lastErrorCode is then 1203, the next failure maps to
                            // DISCONNECTED and repeats only if that attempt advanced the step
                            // count, such as from 40 to 55.
                            do {
                                if (bRepeat) {
                                    Log.info(TAG, "FWU:03:" + downloadProgress + ":Retry firmware transfer");
                                    Tracking.trackEvent("FirmwareUpdateRetry");
                                } else {
                                    Log.info(TAG, "FWU:02:Start firmware transfer");
                                    Tracking.trackEvent("FirmwareUpdateStartTransfer");
                                }
                                // When the link is down, the device manager is asked to scan for
                                // the paired watch's address, and the state is read again below.
                                if (gattClient.getState() == IGattClient.STATE_DISCONNECTED) {
                                    //Add a check about Watch connection status, and retry to connect to watch if necessary
                                    Log.info(TAG, "FirmwareUpdateTask Reconnecting to the watch");
                                    String watchAddress =  Global.INSTANCE.persistent.getPairedDeviceAddress();
                                    deviceManager.scanForDevice(false, 10000, watchAddress);
                                }
                                // If the watch is still not connected, the loop ends with
                                // DISCONNECTED; no transfer is tried without a link.
                                if (gattClient.getState() != IGattClient.STATE_CONNECTION_ENABLED) {
                                    status = ResponseStatus.DISCONNECTED;
                                    bRepeat = false;
                                } else {
                                    // Snapshot of progress before this attempt, so a later
                                    // disconnect with no new completed steps ends the loop.
                                    retryCount = downloadProgress;
                                    status = transferFirmware(file);
                                    boolean bLastResult = status == ResponseStatus.TRANSFER
                                            && (1203 == lastErrorCode);
                                    bRepeat = bLastResult || (status == ResponseStatus.DISCONNECTED
                                            && downloadProgress > retryCount);
                                }
                            } while (bRepeat);

                            // Only a final SUCCESS status takes this branch; DISCONNECTED,
                            // FILE_IO and TRANSFER results do not.
                            if (status == ResponseStatus.SUCCESS) {
                                Log.info(TAG, "FWU:09:" + (System.currentTimeMillis() - startTime) + ":Update finish with success!");
                                Tracking.trackEventProperty("FirmwareUpdateSuccess", "elapseTime",
                                        String.valueOf(System.currentTimeMillis() - startTime));
                            } else {
                                Log.info(TAG, "FWU:10:" + (System.currentTimeMillis() - startTime) + ":Update finish with error!");
                            }

                            // The downloaded file is removed whether the transfer succeeded or
                            // not.
                            if (file != null && file.isFile()) {
                                file.delete();
                            }
                            WatchState.setStandby();
                            Log.info(TAG, "FWU:11:" + (System.currentTimeMillis() - startTime) + ":Update complete: " + status.toString());
                            // The final status reaches the listener only after standby is set and
                            // the file is removed.
                            listener.onStatus(status);
                        }

                        @Override
                        public final void onStart() {
                            WatchState.setStandby();
                            listener.onStatus(ResponseStatus.NOT_NEEDED);
                        }

                        @Override
                        public final void onStatus(ResponseStatus status) {
                            WatchState.setStandby();
                            listener.onStatus(status);
                            Tracking.trackEventProperty("FirmwareUpdateBleError", "status", status.name());
                        }

                        @Override
                        public final void onComplete() {
                            WatchState.setStandby();
                            listener.onComplete();
                            Tracking.trackEvent("FirmwareUpdateHttpError");
                        }

                        @Override
                        public final void onSerialNumber(SerialNumberResponseData response) {
                            listener.onSerialNumber(response);
                        }

                        @Override
                        public final void onMessage(String message) {
                            listener.onError(message);
                        }
                    });
                    try {
                        // Waits for the firmware service to finish, so this task stays running
                        // until then. If that wait throws, only the watch state is reset and no
                        // listener call is made.
                        future.get();
                    } catch (Exception e) {
                        WatchState.setStandby();
                    }
                } catch (Exception e) {
                    // A failure getting the user info or starting the service resets the watch and
                    // reports onComplete.
                    WatchState.setStandby();
                    listener.onComplete();
                }
            }

           // Runs one install attempt and maps its BGResult to a status. A resultCode of 0 gives
           // SUCCESS. Otherwise, errorType 5004 gives FILE_IO, and a dropped connection or a
           // previous lastErrorCode of 1203 or 5002 gives DISCONNECTED. Any other failure stores
           // its errorType in lastErrorCode and gives TRANSFER.
           final ResponseStatus transferFirmware(final File file) {
                BGResult result;
                Log.info(TAG, "FirmwareUpdateTask Downloading new firmware to the watch");
                BGRequestManager.FirmwareInstallListener installListener =
                        new BGRequestManager.FirmwareInstallListener() {
                            @Override
                            public void setCompletedSteps(int steps) {
                                // Fields are written from the install callbacks and read by the
                                // loop, so they reflect the last reported step count.
                                downloadProgress = steps;
                                listener.onProgress(downloadProgress, installProgress);
                            }

                            @Override
                            public void setTotalSteps(int steps) {
                                // installProgress is never reset between attempts, so listeners
                                // see the same total across repeated transfers.
                                if (installProgress == 0) {
                                    //just take the first non-zero value
                                    installProgress = steps;
                                }
                                listener.onProgress(downloadProgress, installProgress);
                                String fwVersion = Global.INSTANCE.firmwareVersionToBeInstalled;
                                long fileSize = file.length();
                            }
                        };
                // Keeps the CPU awake during the install. If installFirmware throws, the lock is
                // released before the exception is rethrown.
                wakeLock.acquire();
                try{
                    // Runs the install and returns its result; progress is reported through
                    // installListener.
                    result = requestManager.installFirmware(file, installListener);
                } catch (IllegalStateException e) {
                    Log.error(TAG, "Firmware install return failed with exception", e);
                    Crashlytics.logException(e);
                    wakeLock.release();
                    throw e;
                }
                wakeLock.release();
                if (result.resultCode != 0){
                    if(result.errorType == 5004){
                        return ResponseStatus.FILE_IO;
                    } else  if(deviceManager.getConnectionState() != IGattClient.STATE_CONNECTION_ENABLED || this.lastErrorCode == 1203 || this.lastErrorCode == 5002){
                        return ResponseStatus.DISCONNECTED;
                    }else {
                        // Only this branch updates lastErrorCode, which both the loop condition
                        // and the next attempt's mapping read.
                        this.lastErrorCode = result.errorType;
                        return ResponseStatus.TRANSFER;
                    }
                }

                return ResponseStatus.SUCCESS;
            }
        }, null);
    }

    /**
    Use this to check if the update is still running. This is a
    convenience method that will simply check if the front end
    should be disabled or not.
    **/
    public final boolean isUpdating(){
        // False before any start and after cancelUpdate clears the task; true while the submitted
        // task has not finished.
        return updateTask != null && !updateTask.isDone();
    }

    /**
     Attempts to cancel an ongoing firmware update.
     **/
    public final void cancelUpdate(){
        // The static install cancel is issued even when no task is tracked. After that, the task's
        // thread is interrupted and the reference dropped.
        BGRequestManager.cancelFirmwareInstall();
        if(updateTask != null){
            updateTask.cancel(true);
            updateTask = null;
        }
    }
}
