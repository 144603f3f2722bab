/*
 * Wraps a load request, which is valid only when the payload is exactly one byte long.
 */
package com.torbetec.android.ble.data;

public class LoadRequestData extends BGData {
    public LoadRequestData(byte[] sliced) {
        super(sliced);
    }

    @Override
    public final boolean isValid() {
        return payload.length == 1;
    }
}
