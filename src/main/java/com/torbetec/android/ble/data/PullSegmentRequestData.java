/*
 * Decodes a firmware pull request of exactly twelve bytes as three little-endian 32-bit integers:
 * offset at byte 0, length at byte 4 and checksum at byte 8. Any other length, or a null payload,
 * makes every getter return null.
 */
package com.torbetec.android.ble.data;

import com.torbetec.android.ble.util.ByteUtils;

public class PullSegmentRequestData extends BGData {
    public PullSegmentRequestData(byte[] sliced) {
        super(sliced);
    }

    public final Integer getOffset() {
        return isValid() ? ByteUtils.getIntLittleEndian(payload, 0) : null;
    }

    public final Integer getLength() {
        return isValid() ? ByteUtils.getIntLittleEndian(payload, 4) : null;
    }

    public final Integer getChecksum() {
        return isValid() ? ByteUtils.getIntLittleEndian(payload, 8) : null;
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length == 12;
    }
}
