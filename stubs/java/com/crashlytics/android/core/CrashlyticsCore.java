// Stand-in for CrashlyticsCore (com.crashlytics.android.core): the real crash-reporting service needs
// an API key and a build id from the Fabric Gradle plugin; this local stand-in writes the reports to
// the Android log instead of sending them.
package com.crashlytics.android.core;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** The core crash-reporting kit: keeps custom keys and writes logged events to android.util.Log. */
public class CrashlyticsCore extends Kit {
    static final String TAG = "CrashlyticsCore";

    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void log(String msg) {
        if (!disabled) {
            Log.i(TAG, msg);
        }
    }

    public void log(int priority, String tag, String msg) {
        if (!disabled) {
            Log.println(priority, tag == null ? TAG : tag, msg == null ? "null" : msg);
        }
    }

    public void logException(Throwable throwable) {
        if (!disabled && throwable != null) {
            Log.w(TAG, "Logged exception", throwable);
        }
    }

    public void setString(String key, String value) {
        log(Log.DEBUG, TAG, "key " + key + "=" + value);
    }

    public void setInt(String key, int value) {
        log(Log.DEBUG, TAG, "key " + key + "=" + value);
    }

    public void setUserEmail(String email) {
        log(Log.DEBUG, TAG, "user email=" + email);
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
