/*
 * Reads a battery level from the first byte, which is accepted only in 0 to 100; since bytes are
 * signed, raw values above 127 read negative and fail, and getLevel then returns 0.
 */
package com.torbetec.android.ble.data;

public class BatteryResponseData extends BGData {
    public BatteryResponseData(byte[] sliced) {
        super(sliced);
    }

    public final byte getLevel() {
        return isValid()
               ? payload[0]
               : 0;
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length > 0 && payload[0] >= 0 && payload[0] <= 100;
    }
}
