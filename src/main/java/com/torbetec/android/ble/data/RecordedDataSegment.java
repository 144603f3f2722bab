/*
 * Splits a recorded data segment into a two-byte little-endian header and the data after it; the
 * header's low 15 bits are the sequence number.
 */
package com.torbetec.android.ble.data;

import com.torbetec.android.ble.util.ByteUtils;

public class RecordedDataSegment extends BGData {
    public RecordedDataSegment(byte[] sliced) {
        super(sliced);
    }

    public final Short getSequence() {
        return isValid() ? (short) (ByteUtils.getShortLittleEndian(payload, 0) & 0x7fff) : null;
    }

    public final boolean isLastSegment() {
        // The header short is sign-extended to int, so shifting it by 16 leaves all ones exactly
        // when header bit 15 is set. For example, bytes 0x05 0x80 give 0x8005, which is sequence
        // 5, flagged as last.
        return isValid() && ((ByteUtils.getShortLittleEndian(payload, 0) >> 16) & 0x1) != 0;
    }

    public final Integer getDataLength() {
        return isValid() ? payload.length - HEADER_LENGTH : null;
    }

    public final byte[] getData() {
        byte[] data = null;

        if (isValid()) {
            // Only the bytes after the header are copied out, so a two-byte payload yields an
            // empty array.
            data = new byte[payload.length - HEADER_LENGTH];
            System.arraycopy(payload, HEADER_LENGTH, data, 0, data.length);
        }

        return data;
    }

    @Override
    public final boolean isValid() { return payload != null && payload.length >= HEADER_LENGTH; }
}
