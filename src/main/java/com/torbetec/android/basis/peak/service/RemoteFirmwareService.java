/*
 * Checks for a watch firmware update on a background executor and prepares the firmware file. It
 * reconnects to the paired watch if needed, reads the serial number and firmware version over BLE,
 * and registers the watch with the server. It then either hands a firmware file to the caller or
 * reports why it stopped. Progress and outcome flow only through the Callbacks passed to
 * updateFirmware. queryUpdateStatus writes the update file name into the firmwareUpdateFile field
 * and the download step reads it back later, so within a task that call must come first, and tasks
 * on the same executor share that field.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.FirmwareUpdateManager;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.activity.MIGUpdateActivity;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebDeviceInfo;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.FirmwareVersion;
import com.torbetec.android.ble.data.SerialNumberResponseData;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

public class RemoteFirmwareService implements FirmwareService {
    /**
     * Minimum gap between downloads of the same firmware version: 24 hours, or 86,400,000 ms. It
     * is compared against the stored download time in queryUpdateStatus.
     */
    private static final long updateCheckIntervalMillis = TimeUnit.HOURS.toMillis(24);
    /**
     * Server-side name of the file to download. It is set only by queryUpdateStatus when an update
     * is accepted, and read by the download step in updateFirmware.
     */
    private String firmwareUpdateFile;
    private final ExecutorService executor;
    private final Provider<WebController.Caller> callerProvider;
    private final IGattClient gattClient;
    private final BGRequestManager requestManager;

    public RemoteFirmwareService(ExecutorService executor, Provider<WebController.Caller> callerProvider, IGattClient gattClient, BGRequestManager requestManager) {
        this.executor = executor;
        this.callerProvider = callerProvider;
        this.gattClient = gattClient;
        this.requestManager = requestManager;
    }

    /**
     * Submits the whole check-and-download sequence as one task. The returned Future completes
     * with null when the task ends. Reporting a missing connection, serial number or version
     * through onStatus does not stop the sequence, so later steps may receive null values.
     */
    @Override
    public final Future<Void> updateFirmware(final String phoneName, final Callbacks callbacks) {
        return this.executor.submit(new Runnable() {
            @Override
            public void run() {
                String serialCharacter;
                // When the GATT link is down, a scan for the stored paired device address is
                // started before the connection state is checked again below.
                if (gattClient.getState() == IGattClient.STATE_DISCONNECTED) {
                    Log.info("RemoteFirmwareService", "FirmwareUpdateTask Reconnecting to the watch");
                    new BGDeviceManager().scanForDevice(false, 10000, Global.INSTANCE.persistent.getPairedDeviceAddress());
                }
                if (gattClient.getState() != IGattClient.STATE_CONNECTION_ENABLED) {
                    callbacks.onStatus(FirmwareUpdateManager.ResponseStatus.DISCONNECTED);
                }
                Log.info("RemoteFirmwareService", "FirmwareUpdateTask Getting serial number from the watch");
                SerialNumberResponseData snData = requestManager.getSerialNumberResponse();
                // Null or invalid serial data is reported as GET_WATCH_SN. The data, even if null,
                // is still forwarded to onSerialNumber, and a null value later makes
                // queryUpdateStatus return ERROR.
                if (snData == null || !snData.isValid()) {
                    callbacks.onStatus(FirmwareUpdateManager.ResponseStatus.GET_WATCH_SN);
                }
                callbacks.onSerialNumber(snData);

                Log.info("RemoteFirmwareService", "FirmwareUpdateTask Getting firmware version from the watch");
                FirmwareVersion firmwareVersion = requestManager.getFirmwareVersion();
                if (firmwareVersion == null) {
                    callbacks.onStatus(FirmwareUpdateManager.ResponseStatus.GET_WATCH_FW_VERSION);
                }
                // The version's string form is what the server receives as the firmware version. A
                // null version and an empty string both report GET_WATCH_FW_VERSION; the null case
                // reports it twice.
                if (firmwareVersion == null) {
                    serialCharacter = null;
                } else {
                    serialCharacter = firmwareVersion.toString();
                }
                if (serialCharacter == null || serialCharacter.isEmpty()) {
                    callbacks.onStatus(FirmwareUpdateManager.ResponseStatus.GET_WATCH_FW_VERSION);
                }

                Log.info("RemoteFirmwareService", "FirmwareUpdateTask Checking the server for a newer version of firmware");
                MIGUpdateActivity.FirmwareUpdateStatus updaterStatus =
                        RemoteFirmwareService.this.queryUpdateStatus(snData, phoneName, serialCharacter, callbacks);
                // ERROR ends the flow through onComplete and NO_UPDATE_AVAILABLE ends it through
                // onStart. Only UPDATE_AVAILABLE, the one other value queryUpdateStatus returns,
                // reaches the file step below.
                if (updaterStatus == MIGUpdateActivity.FirmwareUpdateStatus.ERROR) {
                    callbacks.onComplete();
                } else if (updaterStatus == MIGUpdateActivity.FirmwareUpdateStatus.NO_UPDATE_AVAILABLE) {
                    callbacks.onStart();
                } else {
                    java.io.File firmwareUpdateFile = NetworkUtil.getFirmwareUpdateFile();
                    // A file already at the local firmware path is reused without contacting the
                    // server.
                    if (firmwareUpdateFile.exists()) {
                        callbacks.onFileReady(firmwareUpdateFile);
                    } else {
                        Log.info(
                                "RemoteFirmwareService",
                                "FirmwareUpdateTask Downloading a newer version of firmware from the server");
                        WebController.Caller caller = callerProvider.get();
                        caller.setFlags(2);
                        try {
                            // Downloads the name stored by queryUpdateStatus. A null return
                            // becomes an IOException, so it takes the same onComplete path as
                            // network and authentication failures.
                            java.io.File file = caller.downloadFile(RemoteFirmwareService.this.firmwareUpdateFile);
                            if (file == null) {
                                throw new IOException(
                                        "Failed to getFile(" + RemoteFirmwareService.this.firmwareUpdateFile + ") via the webcontroller)");
                            }
                            String msg = "file: " + file.getPath();
                            callbacks.onFileReady(file);
                        } catch (IllegalArgumentException e) {
                            String msg = "IllegalArgumentException " + e.getMessage();
                            callbacks.onComplete();
                        } catch (IOException | AuthenticationException ex) {
                            String msg = "IOException " + ex.getMessage();
                            callbacks.onComplete();
                        }
                    }
                }
            }
        }, null);
    }

    /**
     * Registers the watch with the server and decides whether an update should proceed. As a side
     * effect it sets firmwareUpdateFile and Global.firmwareVersionToBeInstalled. A null snData
     * returns ERROR without contacting the server.
     */
    private MIGUpdateActivity.FirmwareUpdateStatus queryUpdateStatus(SerialNumberResponseData snData, String phoneName, String firmwareVersion, Callbacks callbacks) {
        MIGUpdateActivity.FirmwareUpdateStatus result = MIGUpdateActivity.FirmwareUpdateStatus.ERROR;
        if (snData == null) {
            return result;
        }
        WebDeviceInfo webDeviceInfo = null;
        // The BLE device address, the version string and the serial character as String.valueOf
        // text are sent with the serial number when registering.
        String deviceAddress = new BGDeviceManager().getDeviceAddress();
        WebController.Caller caller = callerProvider.get();
        caller.setFlags(2);
        try {
            webDeviceInfo =
                    caller.registerDevice(
                            snData.getSerialNumber(),
                            phoneName,
                            deviceAddress,
                            firmwareVersion,
                            String.valueOf(snData.getSerialCharacter()),
                            "2");
            String updateStatus = webDeviceInfo.device.firmware_update.status;
            String msg = "firmware update status = " + updateStatus;
            // Only a status of Required or Recommended, in any letter case, goes on to the timing
            // check. Any other value returns NO_UPDATE_AVAILABLE without touching the
            // firmwareUpdateFile field.
            if (!(updateStatus.equalsIgnoreCase("Required") || updateStatus.equalsIgnoreCase("Recommended"))) {
                result = MIGUpdateActivity.FirmwareUpdateStatus.NO_UPDATE_AVAILABLE;
            } else {
                callbacks.onMessage(webDeviceInfo.device.firmware_update.version);
                long lastTimeDownloaded = Global.INSTANCE.persistent.getFirmwareDownloadTime(webDeviceInfo.device.firmware_update.version);
                // Example: a version downloaded 10 hours ago gives a gap of 36,000,000 ms, which
                // is within the 86,400,000 ms limit, so notEnoughTimeHasElapsed is true. A gap of
                // 30 hours makes it false.
                boolean notEnoughTimeHasElapsed = System.currentTimeMillis() - lastTimeDownloaded <= updateCheckIntervalMillis;
                boolean firmwareInstalled = WatchManager.isFirmwareSupported();
                msg =
                        "Check if ready to update firmware. "
                                + ("below min time threshold:" + notEnoughTimeHasElapsed)
                                + ", last firmware was downloaded: "
                                + TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - lastTimeDownloaded)
                                + " hours ago"
                                + " and the threshold is: "
                                + TimeUnit.MILLISECONDS.toHours(updateCheckIntervalMillis)
                                + " hours";
                // The update proceeds if WatchManager.isFirmwareSupported() is true or the 24-hour
                // gap has passed. If neither holds, it is skipped as NO_UPDATE_AVAILABLE.
                if (firmwareInstalled || !notEnoughTimeHasElapsed) {
                    this.firmwareUpdateFile = webDeviceInfo.device.firmware_update.update_file;
                    msg = "firmware update file = " + this.firmwareUpdateFile;
                    msg = "firmware version to install = " + webDeviceInfo.device.firmware_update.version;
                    // The version and file name are stored before the empty check, so an ERROR
                    // return for an empty file name still leaves both set.
                    Global.INSTANCE.firmwareVersionToBeInstalled =
                            webDeviceInfo.device.firmware_update.version;
                    if (this.firmwareUpdateFile == null || this.firmwareUpdateFile.isEmpty()) {
                        return MIGUpdateActivity.FirmwareUpdateStatus.ERROR;
                    }
                    return MIGUpdateActivity.FirmwareUpdateStatus.UPDATE_AVAILABLE;
                } else {
                    msg =
                            "Ignoring the firmware update - last firmware was downloaded: "
                                    + TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - lastTimeDownloaded)
                                    + " hours ago"
                                    + " and the threshold is: "
                                    + TimeUnit.MILLISECONDS.toHours(updateCheckIntervalMillis)
                                    + " hours";
                    result = MIGUpdateActivity.FirmwareUpdateStatus.NO_UPDATE_AVAILABLE;
                }
            }
            return result;
        } catch (IllegalArgumentException e) {
            // Failures of these types during registration or reading the response become ERROR,
            // which updateFirmware turns into onComplete.
            e.printStackTrace();
            String msg = "IllegalArgumentException " + e.getMessage();
            return MIGUpdateActivity.FirmwareUpdateStatus.ERROR;
        } catch (IOException | AuthenticationException ex) {
            ex.printStackTrace();
            String msg = "IOException " + ex.getMessage();
            return MIGUpdateActivity.FirmwareUpdateStatus.ERROR;
        }
    }
}
