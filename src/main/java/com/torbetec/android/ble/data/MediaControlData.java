/*
 * Holds a single control byte for media handling, taken from the first payload byte. Unlike most
 * of the other data types, it reads the value once at construction and prints the payload under
 * its own label.
 */
package com.torbetec.android.ble.data;

import com.google.common.base.MoreObjects;
import com.torbetec.android.ble.util.ByteUtils;

public class MediaControlData extends BGData {
    private static final String TAG = MediaControlData.class.getSimpleName();
    private byte control;

    public MediaControlData(byte[] data) {
        super(data);
        // When the payload is null or empty, control keeps its default of 0, and getControl
        // returns it without rechecking validity.
        if (isValid()) {
            control = data[0];
        }
    }

    @Override
    public final boolean isValid() { return payload != null && payload.length > 0; }

    public final byte getControl() { return control; }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("payload: ", ByteUtils.bytesToHex(payload))
                .toString();
    }
}
