/*
 * Holds a user's names, avatar, location and join time as plain public fields, with a toString
 * that lists all six of them.
 */
package com.torbetec.android.basis.peak.web.data.user;

import com.google.common.base.MoreObjects;

public class Profile {
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("first_name", first_name)
                .add("last_name", last_name)
                .add("full_name", full_name)
                .add("avatar", avatar)
                .add("location", location)
                .add("joined", joined)
                .toString();
    }

    public String first_name;
    public String last_name;
    public String full_name;
    public String avatar;
    public String location;
    /**
     * Primitive, so it reads 0 when never set.
     */
    public long joined;
}
