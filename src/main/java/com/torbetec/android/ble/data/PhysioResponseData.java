/*
 * Decodes a physio reply of at least six bytes: byte 0 is the status, byte 1 is the mode, and two
 * little-endian 16-bit readings sit at offsets 2 and 4. Shorter or null payloads give status 0,
 * mode 2 and readings of 0.
 */
package com.torbetec.android.ble.data;

import com.torbetec.android.ble.util.ByteUtils;

public class PhysioResponseData extends BGData {
    public PhysioResponseData(byte[] sliced) {
        super(sliced);
    }

    public final int getStatus() {
        return isValid() ? payload[0] : 0;
    }

    public final int getMode() {
        return isValid() ? payload[1] : 2;
    }

    public final int getFirstReading() {
        return isValid() ? (int) ByteUtils.getShortLittleEndian(payload, 2) : 0;
    }

    public final int getSecondReading() {
        return isValid() ? (int) ByteUtils.getShortLittleEndian(payload, 4) : 0;
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length > 5;
    }
}
