package com.torbetec.android.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torbetec.android.ble.message.MessageController;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Global Class as singleton to allow instantiation in application class.
 */
@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public enum Global {
    /** The instance. */
    INSTANCE;
    
    /** The gatt. */
    public GattClient gatt = new GattClient();
    
    /** The message controller. */
    public MessageController messageController = new MessageController(gatt);

    /** The m app context. */
    @SuppressWarnings("UtilityClassWithoutPrivateConstructor")
    private Context mAppContext;

    /**
     * Sets the application Context.
     *
     * @param context
     *         context
     */    
    public final synchronized void setAppContext(Context context) {
        // The context is kept for later broadcasts, which are skipped while it is null.
        mAppContext = context;
    }

    /**
     * Gets the application Context.
     *
     * @return application context
     */
    public final synchronized Context getContext() {
        return mAppContext;
    }

    /**
     * Broadcast state change.
     *
     * @param state
     *         the state
     */
    public final synchronized void broadcastStateChange(int state) {
        // Broadcasts are silently dropped until setAppContext has been called.
        if (mAppContext != null) {
            Intent stateIntent = new Intent("com.torbetec.android.ble.action_ble_device_status");
            stateIntent.putExtra("com.torbetec.android.ble.extra_device_status", state);
            // The broadcast is local, so only receivers in this app get the state change.
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(stateIntent);
        }
    }

    /** The m device. */
    private BluetoothDevice mDevice;

    /**
     * Returns the device.
     *
     * @return The BLE device.
     */
    public final synchronized BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Sets the device.
     *
     * @param device
     *            the new device
     */
    public final synchronized void setDevice(BluetoothDevice device) {
        // Access to the device is synchronized on the singleton, like the context.
        this.mDevice = device;
    }

    // GATT write behavior state variables

    /** The m use increased reliability writes. */
    private AtomicBoolean mUseIncreasedReliabilityWrites = new AtomicBoolean(true);

    /**
     * Checks if is use increased reliability writes.
     *
     * @return true, if is use increased reliability writes
     */
    public final boolean shouldUseIncreasedReliabilityWrites() {
        // Reliability writes are on by default.
        return (mUseIncreasedReliabilityWrites.get());
    }

    /**
     * Use increased reliability writes.
     *
     * @param use
     *            the use
     *
     * @return the previous value
     */
    public final boolean useIncreasedReliabilityWrites(boolean use) {
        // Returns the old value, not the new one.
        return mUseIncreasedReliabilityWrites.getAndSet(use);
    }

    /**
     * Toggle increased reliability writes.
     *
     * @return the new value
     */
    public final boolean toggleIncreasedReliabilityWrites() {
        // The read and the write are two separate steps, so a concurrent change between them can
        // be lost.
        boolean doEnable = !mUseIncreasedReliabilityWrites.get();
        mUseIncreasedReliabilityWrites.set(doEnable);
        return (mUseIncreasedReliabilityWrites.get());
    }
}
