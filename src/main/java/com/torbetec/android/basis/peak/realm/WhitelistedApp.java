package com.torbetec.android.basis.peak.realm;

import io.realm.RealmObject;

/**
 * An app whose notifications are forwarded to the watch, by package name.
 */
public class WhitelistedApp extends RealmObject {

    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
