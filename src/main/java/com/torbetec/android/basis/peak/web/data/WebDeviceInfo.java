package com.torbetec.android.basis.peak.web.data;

/**
 * Data object representing a device's metadata from the cloud service.
 *
 */
public class WebDeviceInfo {
    
    /**
     * Device info - physical parameters
     */
    public static class Device {
        /**
         * Null when the service sends no update.
         */
        public FirmwareUpdate firmware_update;
        public String id;
        public String bluetooth_address;
        public BluetoothModule bluetooth_module;
        public String owner_id;
        public String serial_number;

        /**
         * Firmware update container
         */
        public static class FirmwareUpdate {
            public String version;
            public String status;
            public String physio_update_url;
            public String update_file;
            public String release_notes;
        }

        /**
         * Bluetooth module versions
         */
        public static class BluetoothModule {
            public String firmwareVersion;
            public String hardwareVersion;
        }
    }

    /** The device associated with the user */
    public Device device;
}
