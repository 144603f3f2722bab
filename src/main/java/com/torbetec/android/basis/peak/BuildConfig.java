package com.torbetec.android.basis.peak;

public final class BuildConfig {
    public static final Boolean DEBUG = false;
}
