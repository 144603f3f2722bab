package com.torbetec.android.basis.peak.util;

import android.os.Build;

public class RobolectricUtil {

    /**
     * True when running on Robolectric's JVM host instead of a device, which reports the
     * fingerprint "robolectric".
     */
    public static boolean isRobolectric() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
