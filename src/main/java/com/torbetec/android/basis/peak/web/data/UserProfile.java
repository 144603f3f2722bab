/*
 * Holds a user's profile for Jackson to read and write. Anatomy, profile and settings are left out
 * of the output when null, while id and tzoffset are always written.
 */
package com.torbetec.android.basis.peak.web.data;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.basis.peak.web.data.user.Profile;
import com.torbetec.android.basis.peak.web.data.user.Settings;

/**
 * Data object representing the profile of the user.
 * This is serialized/deserialized by Jackson.
 */
public class UserProfile {

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public Anatomy anatomy;

    public String id;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public Profile profile;

    @JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
    public Settings settings;

    /**
     * As a primitive, this is written as 0 when never set and cannot be omitted.
     */
    public float tzoffset;

}
