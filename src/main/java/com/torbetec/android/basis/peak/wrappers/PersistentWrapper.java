/*
 * Static pass-throughs to the persistent store held by Global.INSTANCE, letting callers read and
 * change stored values without a reference to the singleton. Every method looks up
 * Global.INSTANCE.persistent at call time instead of caching it, so each call goes to whatever
 * store the singleton holds at that moment, and all methods share that same store.
 */
package com.torbetec.android.basis.peak.wrappers;

import com.torbetec.android.basis.peak.Global;

public class PersistentWrapper {

    public static int getPersistentInt() {
        return Global.INSTANCE.persistent.getPersistentInt();
    }
    public static String getPersistentValue() {
        return Global.INSTANCE.persistent.getPersistentValue();
    }
    public static boolean containsPersistentKey(String key) {
        return Global.INSTANCE.persistent.isTutorialNotifyFlag(key);
    }
    public static void setPersistentFlag(String key, boolean flag) {
        Global.INSTANCE.persistent.setTutorialNotifyFlag(key, true);
    }
    public static String getPersistentAlias() {
        return Global.INSTANCE.persistent.getPersistentAlias();
    }
    public static void removePersistentKey(String key) {
        Global.INSTANCE.persistent.remove(key);
    }
    public static String getPairedDeviceAddress() {
        return Global.INSTANCE.persistent.getPairedDeviceAddress();
    }
    public static int getSyncFrequency() {
        return Global.INSTANCE.persistent.getSyncFrequency();
    }

}
