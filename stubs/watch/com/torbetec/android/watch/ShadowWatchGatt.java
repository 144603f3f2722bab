/*
 * Stand-in for the phone's Bluetooth stack on the GATT client side of a link to the stand-in watch (Robolectric
 * shadow of BluetoothGatt). Robolectric's own ShadowBluetoothGatt calls back synchronously, inside the calling method,
 * and keeps only the last written bytes, which stalls the real GattClient. For a gatt that belongs to the stand-in
 * watch this shadow hands every operation to the watch's own thread, in the order the app made them, and the watch
 * calls the app's BluetoothGattCallback from there (as Android does from its binder threads). Gatts of other devices
 * keep Robolectric's behaviour.
 */
package com.torbetec.android.watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowWatchGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    /** The watch at the other end, or null for a gatt of another device. */
    volatile StandInWatch watch;
    /** Whether connectGatt asked for autoConnect (a pending connection waits until the watch is back). */
    volatile boolean autoConnect = true;
    /** Link up: set and cleared by the watch thread. */
    volatile boolean linked;
    volatile boolean closed;
    /** Services found by the last discovery; kept across reconnections of this gatt, as Android caches them. */
    volatile List<BluetoothGattService> services = Collections.emptyList();

    BluetoothGatt gatt() {
        return realGatt;
    }

    BluetoothGattCallback callback() {
        return getGattCallback();
    }

    @Implementation
    @Override
    protected boolean connect() {
        final StandInWatch w = watch;
        if (w == null) {
            return super.connect();
        }
        if (closed) {
            return false;
        }
        w.post(new Runnable() {
            @Override
            public void run() {
                w.connectRequested(ShadowWatchGatt.this);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        final StandInWatch w = watch;
        if (w == null) {
            super.disconnect();
            return;
        }
        w.post(new Runnable() {
            @Override
            public void run() {
                w.disconnectRequested(ShadowWatchGatt.this);
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        final StandInWatch w = watch;
        super.close();
        if (w == null) {
            return;
        }
        // From here on no callback reaches the app, as with Android once the client is unregistered.
        closed = true;
        w.post(new Runnable() {
            @Override
            public void run() {
                w.gattClosed(ShadowWatchGatt.this);
            }
        });
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        final StandInWatch w = watch;
        if (w == null) {
            return super.discoverServices();
        }
        if (!linked || closed) {
            return false;
        }
        w.post(new Runnable() {
            @Override
            public void run() {
                w.discover(ShadowWatchGatt.this);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        if (watch == null) {
            return super.getServices();
        }
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (watch == null) {
            return super.getService(uuid);
        }
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (watch == null) {
            return super.setCharacteristicNotification(characteristic, enable);
        }
        // Only registers locally on the phone; the watch starts sending once the CCCD is written.
        return !closed && characteristic != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        final StandInWatch w = watch;
        if (w == null) {
            return super.writeDescriptor(descriptor);
        }
        if (!linked || closed || descriptor == null) {
            return false;
        }
        final byte[] value = copy(descriptor.getValue());
        w.post(new Runnable() {
            @Override
            public void run() {
                w.descriptorWritten(ShadowWatchGatt.this, descriptor, value);
            }
        });
        return true;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (watch == null) {
            return super.writeDescriptor(descriptor, value);
        }
        descriptor.setValue(value);
        return writeDescriptor(descriptor) ? 0 : 257;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final StandInWatch w = watch;
        if (w == null) {
            return super.writeCharacteristic(characteristic);
        }
        if (!linked || closed || characteristic == null || characteristic.getValue() == null) {
            return false;
        }
        // Every write is taken as it is now: the app may set the next value on the same characteristic
        // before the watch has read this one.
        final byte[] value = copy(characteristic.getValue());
        w.post(new Runnable() {
            @Override
            public void run() {
                w.characteristicWritten(ShadowWatchGatt.this, characteristic, value);
            }
        });
        return true;
    }

    @Implementation(minSdk = 33)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (watch == null) {
            return super.writeCharacteristic(characteristic, value, writeType);
        }
        characteristic.setValue(value);
        characteristic.setWriteType(writeType);
        return writeCharacteristic(characteristic) ? 0 : 257;
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }
}
