package com.torbetec.android.ble.gatt;

import java.util.UUID;

/**
 * IGattClient is an interface defining the GATT client's API.
 */
public interface IGattClient {

    /** The client config descriptor uuid. */
    UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The service uuid. */
    UUID serviceUuid = UUID.fromString("70d4F432-e9a9-412e-bc09-e8dc113dcdb9");

    /** The default service uuid. */
    UUID defaultServiceUuid = initDefaultServiceUuid();

    /**
     * Inits the default service uuid.
     * @return the default service uuid
     */
    static UUID initDefaultServiceUuid() {
        // Only the 0x180D UUID is returned; the other two are built but not used.
        UUID serviceUuid1800 = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
        UUID serviceUuid1801 = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
        UUID serviceUuid180D = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        // This UUID is the only entry in scanServiceUuids, so scans filter on it.
        return serviceUuid180D;
    }

    /** The scan service uuids. */
    UUID [] scanServiceUuids = new UUID[]{defaultServiceUuid};

    // Characteristic UUIDs
    
    /** The write characteristic uuid. */
    UUID writeCharacteristicUuid = UUID.fromString("70d4F445-e9a9-412e-bc09-e8dc113dcdb9");

    /** The notify characteristic uuid. */
    UUID notifyCharacteristicUuid = UUID.fromString("70d40E63-e9a9-412e-bc09-e8dc113dcdb9");

    /** The indicate characteristic uuid. */
    UUID indicateCharacteristicUuid = UUID.fromString("70d4D8F4-e9a9-412e-bc09-e8dc113dcdb9");

    /** The read characteristic uuid. */
    UUID readCharacteristicUuid = UUID.fromString("70d4120E-e9a9-412e-bc09-e8dc113dcdb9");

    /** The Constant STATE_UNINITIALIZED. */
    int STATE_UNINITIALIZED = 0;

    /** The Constant STATE_DISCONNECTED. */
    int STATE_DISCONNECTED = 1;

    /** The Constant STATE_DISCONNECTING. */
    int STATE_DISCONNECTING = 2;

    /** The Constant STATE_SCANNING. */
    int STATE_SCANNING = 3;

    /** The Constant STATE_CONNECTING. */
    int STATE_CONNECTING = 4;

    /** The Constant STATE_ENABLING. */
    int STATE_ENABLING = 6;

    /** The Constant STATE_CONNECTION_ENABLED. */
    int STATE_CONNECTION_ENABLED = 7;

    /** The Constant STATE_ENABLE_FAILED. */
    int STATE_ENABLE_FAILED = 8;
    
    /**
     * Returns the current connection state.
     *
     * @return The current state
     */
    int getState();

    /**
     *  When the state changes, we notify listeners of the new state.
     */
    interface ConnectionStateListener {

        /**
         * Called when the connection state changes.
         *
         * @param state The state
         */
        void onConnectionStateChanged(int state);
    }

    /**
     * Apps interested in knowing when connectivity to a device is established
     * and lost can implement this interface.
     *
     * @param listener
     *            Object to receive connection state callbacks
     */    
    void addConnectionStateListener(ConnectionStateListener listener);

    /**
     * GATT client clients of the Basis service only care about incoming packets of those two types.
     */
    interface BasisServiceListener {

        /**
         * GATT client received response.
         *
         * @param data
         *            the data
         */
        void onResponseReceived(byte[] data);

        /**
         * GATT client received data.
         *
         * @param data
         *            the data
         */
        void onDataReceived(byte[] data);
    }

    /**
     * Adds the basis service listener.
     *
     * @param l
     *            the l
     */
    void addBasisServiceListener(BasisServiceListener l);
}
