/*
 * Reads and writes the user's email (exposed here as the user name) and the settings user id, both
 * held in the global persistent store rather than in this class.
 */
package com.torbetec.android.basis.peak.manager;

import com.torbetec.android.basis.peak.Global;

public class UserManager {
    public static String getUserName() {
        return Global.INSTANCE.persistent.getEmail();
    }

    public static void setUserName(String userName) {
        Global.INSTANCE.persistent.setEmail(userName);
    }

    public static String getUserId() {
        return Global.INSTANCE.persistent.getSettingsUserId();
    }

    public static void setUserId(String userId) {
        Global.INSTANCE.persistent.setSettingsUserId(userId);
    }
}
