/*
 * Stand-in for the phone's view of a remote Bluetooth device (Robolectric shadow of BluetoothDevice). For the address
 * of the stand-in watch, the name and the bond state come from the watch, createBond/removeBond run the watch's
 * bonding (with the ACTION_BOND_STATE_CHANGED broadcasts Android sends), and connectGatt links the new gatt to the
 * watch. Any BluetoothDevice object with that address counts, also one kept from an earlier test. Other devices keep
 * Robolectric's behaviour.
 */
package com.torbetec.android.watch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowWatchDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    private StandInWatch watch() {
        return StandInWatch.forAddress(realDevice.getAddress());
    }

    @Implementation
    @Override
    protected String getName() {
        StandInWatch w = watch();
        return w != null ? w.getName() : super.getName();
    }

    @Implementation
    @Override
    protected int getBondState() {
        StandInWatch w = watch();
        return w != null ? w.getBondState() : super.getBondState();
    }

    @Implementation
    @Override
    protected boolean createBond() {
        StandInWatch w = watch();
        return w != null ? w.createBond() : super.createBond();
    }

    @Implementation
    @Override
    protected boolean createBond(int transport) {
        StandInWatch w = watch();
        return w != null ? w.createBond() : super.createBond(transport);
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        StandInWatch w = watch();
        return w != null ? w.removeBond() : super.removeBond();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return linked(super.connectGatt(context, autoConnect, callback), autoConnect);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
            int transport) {
        return linked(super.connectGatt(context, autoConnect, callback, transport), autoConnect);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
            int transport, int phy) {
        return linked(super.connectGatt(context, autoConnect, callback, transport, phy), autoConnect);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
            int transport, int phy, Handler handler) {
        return linked(super.connectGatt(context, autoConnect, callback, transport, phy, handler), autoConnect);
    }

    private BluetoothGatt linked(BluetoothGatt gatt, boolean autoConnect) {
        StandInWatch w = watch();
        if (w != null && gatt != null) {
            w.attach(gatt, autoConnect);
        }
        return gatt;
    }
}
