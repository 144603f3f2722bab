/*
 * Reads a subscription id from the first two bytes, little-endian, or returns -1 when fewer than
 * two bytes are present. The short is sign-extended, so ids above 0x7FFF come out negative.
 */
package com.torbetec.android.ble.data;

import com.torbetec.android.ble.util.ByteUtils;

public class MediaSubscriptionData extends BGData {
    private static final String TAG = MediaSubscriptionData.class.getSimpleName();

    public MediaSubscriptionData(byte[] sliced) {
        super(sliced);
    }

    public final int getSubscriptionId() {
        return isValid() ? (int) ByteUtils.getShortLittleEndian(payload,0) : -1;
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length >= 2;
    }
}
