package com.torbetec.android.ble.data;

public class LanguageResponseData extends BGData {
    public LanguageResponseData(byte[] sliced) {
        super(sliced);
    }

    public final int getLanguageCode() {
        // Byte 1 is the high byte; byte 0 is always positive here, so sign extension does not
        // affect it.
        return isValid() && payload.length > 1 ? payload[0] + (payload[1] << 8) : 0;
    }

    @Override
    public final boolean isValid() {
        // Does not check the length; getLanguageCode checks it before reading byte 1.
        return payload != null && payload[0] > 0;
    }
}
