/*
 * Returns the payload as text decoded with the platform default charset; any non-null payload
 * counts as valid.
 */
package com.torbetec.android.ble.data;

public class LoopbackData extends BGData {
    public LoopbackData(byte[] sliced) {
        super(sliced);
    }

    public final String getText() {
        return isValid() ? new String(payload) : null;
    }

    @Override
    public final boolean isValid() {
        return payload != null;
    }
}
