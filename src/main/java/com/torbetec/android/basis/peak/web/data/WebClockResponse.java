/*
 * Holds the server's unix_time and computes the device clock's offset from a server time given in
 * epoch seconds; a positive result means the device clock is ahead.
 */
package com.torbetec.android.basis.peak.web.data;

import android.text.format.Time;

public class WebClockResponse {
    private static final String LOG_TAG = WebClockResponse.class.getSimpleName();
    
    public long unix_time;
 
    public static long getAndroidClockOffset(long scaledServerTime) {
        Time now = new Time();
        now.setToNow();
        long androidTime = (now.toMillis(false) / 1000);
        long timeDelta = (androidTime - scaledServerTime);
        return timeDelta;
    }
}
