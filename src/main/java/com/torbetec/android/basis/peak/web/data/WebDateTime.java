package com.torbetec.android.basis.peak.web.data;

/**
 * Web date time wrapper (provides timestamp, isoTime, and time zone data)
 *
 */
public class WebDateTime {
    public static class WebTimeZone {
        public String name;
        /**
         * Nullable, so a missing offset stays null rather than 0.
         */
        public Integer offset;
    }

    public long timestamp;
    public String iso;
    public WebTimeZone time_zone;
    /**
     * Package-private, so it is not visible outside this package.
     */
    Boolean is_dst;
}
