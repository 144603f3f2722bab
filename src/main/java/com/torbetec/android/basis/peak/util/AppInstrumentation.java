package com.torbetec.android.basis.peak.util;

/**
 * App-level instrumentation hook, set up once at start-up. Nothing is instrumented in this build,
 * so initialize does nothing, like core.Instrumentation.init.
 */
public enum AppInstrumentation {
    APP;

    public void initialize() {
    }
}
