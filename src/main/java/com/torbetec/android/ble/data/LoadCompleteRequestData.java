/*
 * Single-byte result of a load, which reports success only when the payload is exactly one byte
 * and that byte is 0.
 */
package com.torbetec.android.ble.data;

public class LoadCompleteRequestData extends BGData {
    public LoadCompleteRequestData(byte[] sliced) {
        super(sliced);
    }

    @Override
    public final boolean isValid() { return payload.length == 1; }

    public final boolean isSuccess() {
        return isValid() && payload[0] == 0;
    }
}
