/*
 * Builds a FirmwareVersion from the first four payload bytes and ignores any bytes beyond them; it
 * returns null when fewer than four are present.
 */
package com.torbetec.android.ble.data;

import com.torbetec.android.ble.FirmwareVersion;

public class FirmwareVersionResponseData extends BGData {
    private static int MIN_LENGTH = 4;

    public FirmwareVersionResponseData(byte[] sliced) {
        super(sliced);
    }

    public final FirmwareVersion getVersion() {
        FirmwareVersion firmwareVersion = null;
        if (isValid()) {
            // Byte 0 holds major and byte 3 holds build, which is the reverse of the constructor's
            // order. Masking with 0xFF turns each signed byte into 0 to 255, so validate always
            // passes.
            firmwareVersion = new FirmwareVersion(payload[3] & 0xFF, payload[2] & 0xFF,
                    payload[1] & 0xFF, payload[0] & 0xFF);
        }
        return firmwareVersion;
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length >= MIN_LENGTH;
    }
}
