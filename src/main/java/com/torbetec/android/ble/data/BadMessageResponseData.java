/*
 * Wraps a bad-message event payload, which counts as valid only when it holds at least three
 * bytes.
 */
package com.torbetec.android.ble.data;

public class BadMessageResponseData extends BGData {
    public BadMessageResponseData(byte[] sliced) {
        super(sliced);
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length > 2;
    }
}
