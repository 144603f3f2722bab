/*
 * Keeps a BluetoothManager that is checked to be non-null at construction and hands out its
 * adapter whenever asked.
 */
package com.torbetec.android.basis.peak.wrappers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

/**
 * A class to wrap the access to the {@link BluetoothManager}.
 */
public class BluetoothManagerWrapper {
    // -----------------------------------------------------------------------------------
    // members
    private final BluetoothManager bluetoothManager;

    // -----------------------------------------------------------------------------------
    // methods
    public BluetoothManagerWrapper(BluetoothManager bluetoothManager) {
        // Failing in the constructor means getBluetoothAdapter can never dereference a null
        // manager later.
        if (null == bluetoothManager) {
            throw new IllegalArgumentException("bluetoothManager must not be null");
        }
        this.bluetoothManager = bluetoothManager;
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        // Asked of the manager on every call rather than cached, so callers see whatever the
        // manager currently returns.
        return bluetoothManager.getAdapter();
    }
}
