/*
 * Contract for saving a timezone's UTC offset by name and looking it up again.
 */
package com.torbetec.android.basis.peak.data.db.tables;

public interface TimezoneTableOps {

    interface TimezoneData {
        String getName();
    }

    void updateTimezone(String tzName, int utcOffsetMinutes);

    TimezoneData queryTimezone(String tzName);
}
