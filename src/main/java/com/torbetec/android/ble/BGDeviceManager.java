package com.torbetec.android.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Provides a high(ish) level API to interact with the ble gatt client and to post events to a bus.
 */
public class BGDeviceManager {

    /**
     * Sets the application context for this application. Must be called somewhere before communication starts. Good place
     * to call it would be in {@link android.app.Application#onCreate()} method.
     *
     * @param context App context
     */
    public static void setAppContext(Context context) {
        // Must run before any scan or connect, because those read the context from Global.
        Global.INSTANCE.setAppContext(context);
    }

    public static int getConnectionState() {
        return Global.INSTANCE.gatt.getState();
    }

    /**
     * Returns true if we are connected to a device
     *
     * @return boolean true if we are connected to a device
     */
    public static boolean isConnected() {
        // State 7 is the same value scanForDevice waits for in its status broadcast.
        return Global.INSTANCE.gatt.getState() == IGattClient.STATE_CONNECTION_ENABLED;
    }

    /**
     * Returns true if we are trying to connect to a device
     *
     * @return boolean true if we are trying to connect to a device
     */
    public static boolean isConnecting() {
        // Both state 0 and state 1 count as connecting.
        return Global.INSTANCE.gatt.getState() == IGattClient.STATE_DISCONNECTED || Global.INSTANCE.gatt.getState() == IGattClient.STATE_UNINITIALIZED;
    }

    /**
     * Returns true if a device has been bonded at some point
     *
     * @return boolean true if a device has been bonded
     */
    public static boolean isBonded() {
        // False when no device has been scanned or stored yet, instead of failing on null.
        return Global.INSTANCE.getDevice() != null ? Global.INSTANCE.getDevice().getBondState() == BluetoothDevice.BOND_BONDED : false;
    }

    /**
     * Address of the latest scanned or connected device
     *
     * @return String address
     */
    public static String getDeviceAddress() {
        // Gives an empty string rather than null when there is no device.
        return Global.INSTANCE.getDevice() != null ? Global.INSTANCE.getDevice().getAddress() : "";
    }

    /**
     * Returns the device type of the currently active device
     *
     * @return String - device name
     */
    public static String getDeviceName() {
        return Global.INSTANCE.gatt.getDeviceName();
    }

    /**
     * Scans for devices and waits until the found device reports it is connected or the wait times out.
     *
     * @return the address of the scanned and found device, or null if none was found
     */
    public final synchronized String scanForDevice(final boolean fromUserInitiated, int timeoutMs, String filterSerial) {
        // A count of one means the first status broadcast with state 7 releases the wait.
        final CountDownLatch latch = new CountDownLatch(1);

        BroadcastReceiver scanFinishedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to 1, which never releases the latch.
                int mState = intent.getIntExtra("com.torbetec.android.ble.extra_device_status", IGattClient.STATE_DISCONNECTED);
                if (mState == IGattClient.STATE_CONNECTION_ENABLED) {
                    latch.countDown();
                }
            }
        };
        // Registered before the scan starts so a status broadcast sent during the scan is not
        // missed; the receiver is unregistered once the wait ends.
        LocalBroadcastManager.getInstance(Global.INSTANCE.getContext()).registerReceiver(scanFinishedListener, new IntentFilter("com.torbetec.android.ble.action_ble_device_status"));
        // Per the checks that follow, this returns with the device set in Global when one was
        // found.
        Global.INSTANCE.gatt.connect(timeoutMs, filterSerial);
        if (Global.INSTANCE.getDevice() == null) {
            Log.info("BGDeviceManager", "scan for a Basis peripheral failed, no device found");
        } else {
            // wait for the connected state, up to the scan timeout plus one minute
            try {
                // Waits at most the scan timeout plus 60000 ms; for example, a 10000 ms timeout
                // waits up to 70000 ms. If the wait times out or is interrupted, the address is
                // still returned when a device exists.
                latch.await(timeoutMs + (1000 * 60), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        LocalBroadcastManager.getInstance(Global.INSTANCE.getContext()).unregisterReceiver(scanFinishedListener);

        return (Global.INSTANCE.getDevice() != null)
                ? Global.INSTANCE.getDevice().getAddress()
                : null;
    }

    /**
     * Starts a scan without waiting for its result.
     */
    public final synchronized void requestScan(final boolean fromUserInitiated, int timeoutMs, String filterSerial) {
        // Same scan as scanForDevice, but it registers no receiver and does not wait for a
        // connection.
        Global.INSTANCE.gatt.connect(timeoutMs, filterSerial);
    }

    /**
     * Reconnects to the last connected device.
     *
     * @return true if it was able to initiate a connection, ie device id existed, false otherwise
     */
    public final synchronized boolean connectStoredDevice() {
        // With no stored device there is nothing to reconnect to, so this is logged and reported,
        // and false is returned.
        if (Global.INSTANCE.getDevice() == null) {
            Exception e = new IllegalStateException("Trying to connect to an invalid stored device");
            Log.error("BGDeviceManager", "", e);
            Crashlytics.logException(e);
            return false;
        }

        return Global.INSTANCE.gatt.connectToStoredDevice();
    }

    /**
     * Sets a flag so the gatt client will reconnect to a device after a disconnect.
     */
    public static void enableReconnect() {
        Global.INSTANCE.gatt.shouldReconnect.set(true);
    }

    /**
     * Disconnect from the current device.
     */
    public final synchronized void disconnect() {
        // No self-reconnect after a disconnect the app asked for; a new connection enables it again.
        Global.INSTANCE.gatt.shouldReconnect.set(false);
        Global.INSTANCE.gatt.disconnect();

        // Queued messages are cleared after the disconnect, so none are left for the next
        // connection.
        Global.INSTANCE.messageController.clear();
    }

    public static void addConnectionStateListener(IGattClient.ConnectionStateListener listener) {
        Global.INSTANCE.gatt.addConnectionStateListener(listener);
    }

    public static void removeConnectionStateListener(IGattClient.ConnectionStateListener listener) {
        Global.INSTANCE.gatt.removeConnectionStateListener(listener);
    }

    /**
     * Stays null until setBus is called; until then postEvent drops events.
     */
    private static Bus bus;

    public static void setBus(Bus busConf){
        bus = busConf;
    }

    /**
     * Returns false and drops the event when no bus is set; posting happens on the caller's
     * thread.
     */
    public static boolean postEvent(Object event){
        boolean posted = false;
        if(bus!=null) {
            bus.post(event);
            new StringBuilder("Post event: ").append(event).append(" into bus: ").append(bus);
            posted = true;
        }
            return posted;

    }


    /**
     * The thread name format numbers each thread, so event threads are easy to find in thread
     * dumps.
     */
    private static final ThreadFactory threadFactory =
            new ThreadFactoryBuilder().setNameFormat("BleEvent - # %d").build();
    /**
     * A single thread, so events posted through postEventAsync reach the bus in submission order
     * and never concurrently.
     */
    private static final ExecutorService eventExecutor =
            Executors.newSingleThreadExecutor(threadFactory);

    /**
     * Returns at once; whether the event was posted is not reported back.
     */
    public static void postEventAsync(final Object event) {
        eventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                postEvent(event);
            }
        });
    }
}
