/*
 * Holds timezone and units as strings, stored as given with no parsing or checks; toString lists
 * both, including null values.
 */
package com.torbetec.android.basis.peak.web.data.user;

import com.google.common.base.MoreObjects;

public class Settings {


    public String timezone;
    public String units;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("timezone", timezone)
                .add("units", units)
                .toString();
    }
}
