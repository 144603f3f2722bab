/*
 * Decodes two flag bytes that must each be exactly 0 or 1. Each getter returns true when its byte
 * is 0, false when it is 1, and null when the payload fails the check.
 */
package com.torbetec.android.ble.data;

public class ClockDisplayResponseData extends BGData {
    public ClockDisplayResponseData(byte[] sliced) {
        super(sliced);
    }

    public final Boolean getFlagZero() {
        return isValid() ? payload[0] == 0 : null;
    }

    public final Boolean getFlagOne() {
        return isValid() ? payload[1] == 0 : null;
    }

    @Override
    public final boolean isValid() {
        return payload != null &&
               payload.length == 2 &&
               (payload[0] == 0 || payload[0] == 1) &&
               (payload[1] == 0 || payload[1] == 1);
    }
}
