/*
 * Holds a user account record as plain public fields: identity and credential strings, sync and
 * time-zone numbers, and nested Profile, Device, Settings, Anatomy and Progress objects. Nothing
 * here validates or links the fields; callers fill and read them directly, and toString gives a
 * log dump that delegates to each nested object's own toString.
 */
package com.torbetec.android.basis.peak.web.data;

import com.google.common.base.MoreObjects;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.basis.peak.web.data.user.Device;
import com.torbetec.android.basis.peak.web.data.user.Profile;
import com.torbetec.android.basis.peak.web.data.user.Progress;
import com.torbetec.android.basis.peak.web.data.user.Settings;

public class WebUserInfo {

    public String id;
    public Profile profile;
    public String email;
    public String password;
    public String confirm_password;
    public String current_password;
    /**
     * last_synced, tzoffset and level are primitives, so they read 0 until set and an unset value
     * cannot be told from a real 0.
     */
    public long   last_synced;
    public String facebook_id;
    public Device device;
    public Settings settings;
    public Anatomy anatomy;
    public float tzoffset;
    public int level;
    public Progress progress;


    /**
     * Lists every field, including the nested objects through their own toString; the password
     * fields show only whether they are set, not what they contain.
     */
    @Override
    public String toString() {
        // The mask is a fixed four characters, so the output does not reveal how long a set
        // password is.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("profile", profile)
                .add("email", email)
                .add("password", password == null ? null : "****")
                .add("confirm_password", confirm_password == null ? null : "****")
                .add("current_password", current_password == null ? null : "****")
                .add("last_synced", last_synced)
                .add("facebook_id", facebook_id)
                .add("device", device)
                .add("settings", settings)
                .add("tzoffset", tzoffset)
                .add("anatomy", anatomy)
                .add("level", level)
                .add("progress", progress)
                .toString();
    }
}
