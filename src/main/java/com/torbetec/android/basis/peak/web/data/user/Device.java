/*
 * Holds a device's serial number, model and bootloader and firmware version strings, with a
 * toString that lists all four, nulls included.
 */
package com.torbetec.android.basis.peak.web.data.user;

import com.google.common.base.MoreObjects;

public class Device {

    public String serial_number;
    public String bootloader_version;
    public String firmware_version;
    public String model;


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("serial_number", serial_number)
                .add("bootloader_version", bootloader_version)
                .add("firmware_version", firmware_version)
                .add("model", model)
                .toString();    }
}
