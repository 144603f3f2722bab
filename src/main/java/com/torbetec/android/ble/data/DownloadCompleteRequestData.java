/*
 * Decodes a five-byte reply: a little-endian 32-bit offset in bytes 0 to 3 and a status byte at
 * index 4. Both getters return null for any other length.
 */
package com.torbetec.android.ble.data;

import com.torbetec.android.ble.util.ByteUtils;

public class DownloadCompleteRequestData extends BGData {
    public DownloadCompleteRequestData(byte[] sliced) {
        super(sliced);
    }

    @Override
    public final boolean isValid() { return payload.length == 5; }

    public final Integer getOffset() {
        return isValid() ? ByteUtils.getIntLittleEndian(payload, 0) : null;
    }

    public final Byte getStatus() {
        return isValid() ? payload[4] : null;
    }
}
