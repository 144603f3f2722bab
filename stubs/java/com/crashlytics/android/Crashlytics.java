// Stand-in for Crashlytics (com.crashlytics.android): the real crash-reporting service needs an API
// key and a build id from the Fabric Gradle plugin; this local stand-in writes the reports to the
// Android log instead of sending them.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/** The Crashlytics kit and its static reporting calls, handed on to its {@link CrashlyticsCore}. */
public class Crashlytics extends Kit {
    private static volatile Crashlytics instance;

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart() {
        instance = this;
    }

    /** Before Fabric.with has started a kit, reports go to an enabled default core. */
    private static CrashlyticsCore core() {
        Crashlytics kit = instance;
        return kit != null ? kit.core : DefaultCore.INSTANCE;
    }

    public static void log(String msg) {
        core().log(msg);
    }

    public static void log(int priority, String tag, String msg) {
        core().log(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        core().logException(throwable);
    }

    public static void setString(String key, String value) {
        core().setString(key, value);
    }

    public static void setInt(String key, int value) {
        core().setInt(key, value);
    }

    public static void setUserEmail(String email) {
        core().setUserEmail(email);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }

    private static class DefaultCore {
        static final CrashlyticsCore INSTANCE = new CrashlyticsCore.Builder().build();
    }
}
