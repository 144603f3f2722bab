/*
 * Reconnects to the paired watch on a background executor and reports the result to a
 * ReconnectListener. reconnect submits one task. That task disconnects, scans for the stored
 * paired address with a 60-second timeout, scans again while a connection is still in progress,
 * then waits five seconds. It then checks the connection state and then the caller's update flag,
 * and calls exactly one of the three listener methods. On success it also sends the stored sync
 * frequency to the watch and then the phone name. The latest Future is kept so cancelReconnect can
 * interrupt it.
 */
package com.torbetec.android.basis.peak;

import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Provider;

public class ReconnectManager {
    private static final String logTag = ReconnectManager.class.getSimpleName();
    /**
     * 60 seconds, or 60000 ms, passed to each scan as its timeout.
     */
    private static final int connectTimeoutMs = (int)TimeUnit.SECONDS.toMillis(60);
    private final BGDeviceManager deviceManager;
    private final BGRequestManager requestManager;
    private final PersistentWrapper persistent;
    private final ExecutorService executor;

    /**
     * Only the most recent task is kept. A second reconnect replaces the reference, so
     * cancelReconnect then reaches only the newer task.
     */
    private Future<?> reconnectTask;

    public ReconnectManager(BluetoothManagerWrapper bluetoothManager, BGDeviceManager deviceManager, BGRequestManager requestManager, Provider<WebController.Caller> webCaller, PersistentWrapper persistent, ExecutorService executor) {
        this.deviceManager = deviceManager;
        this.requestManager = requestManager;
        this.persistent = persistent;
        this.executor = executor;
    }

    public final void cancelReconnect() {
        if (reconnectTask != null) {
            // cancel(true) interrupts the task if it is running. Setting the field to null makes a
            // repeated call do nothing.
            reconnectTask.cancel(true);
            reconnectTask = null;
        }
    }

    public final void reconnect(final String fwVersion, final AtomicBoolean updateInstallSuccess, final ReconnectListener listener) {
        new StringBuilder("Reconnect with the watch - fw version: ").append(fwVersion).append(" updateInstallSuccess: ")
                .append(updateInstallSuccess.get());

        reconnectTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                String address = PersistentWrapper.getPairedDeviceAddress();
                // Disconnecting first means the scan starts with no open connection.
                deviceManager.disconnect();
                deviceManager.scanForDevice(true, connectTimeoutMs, address);
                // Scan once more while the device is still connecting
                if (BGDeviceManager.isConnecting()) {
                    deviceManager.scanForDevice(true, connectTimeoutMs, address);
                }

                try {
                    // A fixed five-second wait before the connection state is read.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 7 is the connected and enabled state
                if (BGDeviceManager.getConnectionState() != IGattClient.STATE_CONNECTION_ENABLED) {
                    Log.info(logTag, "Error: Cannot connect/enable with the watch");
                    listener.onConnectFailed();
                } else if (!updateInstallSuccess.get()) {
                    Log.info(logTag, "Error: Update Install without success");
                    listener.onUpdateFailed();
                } else {
                    // Set the watch's sync interval from the stored setting
                    int syncInterval = PersistentWrapper.getSyncFrequency();
                    // The result is only logged, and onReconnected is still called when this
                    // returns false.
                    boolean syncCallSuccess = BGRequestManager.setRecordedDataUploadInterval(syncInterval);
                    Log.info(logTag, String.format("Set watch sync schedule every [%d] minutes, call succeeded: '%s'", syncInterval, String.valueOf(syncCallSuccess)));

                    // The listener runs on the executor thread and is notified before the phone
                    // name is sent.
                    listener.onReconnected();
                    WatchManager.sendPhoneName();
                }
            }
        });
    }
}
