/*
 * Exposes the raw partition info bytes.
 */
package com.torbetec.android.ble.data;

import java.util.Arrays;

public class PartitionInfoResponseData extends BGData {

    private static final String TAG = PartitionInfoResponseData.class.getSimpleName();

    public PartitionInfoResponseData(byte[] payload) {
        super(payload);

        new StringBuilder(">>>>> response: ").append(Arrays.toString(payload));
    }

    public final byte[] getPartitionInfo() {
        // The payload array itself is returned, so writes to the result change this object; an
        // empty array, not null, signals invalid data.
        return isValid() ? payload : new byte[0];
    }

    @Override
    public final boolean isValid() {
        return payload != null && payload.length > 0;
    }
}
