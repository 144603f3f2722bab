/*
 * Decodes a one-byte charger status where 1 and 2 are the only accepted values and 2 means
 * charging; anything else reports not charging.
 */
package com.torbetec.android.ble.data;

public class ChargerResponseData extends BGData {
    public ChargerResponseData(byte[] sliced) {
        super(sliced);
    }

    public final boolean isCharging() {
        return isValid() && payload[0] == 2;
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length == 1 && (payload[0] == 1 || payload[0] == 2);
    }
}
