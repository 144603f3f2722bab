package com.torbetec.android.basis.peak.util;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

public class ActivityUtil {

    /**
     * Appends the start instant in epoch milliseconds, e.g. "run_1443690000000". Both forms give
     * the same text for the same instant, so ids built from server activities and from feed
     * items match.
     */
    public static String suffixWithDate(String prefix, long startMillis) {
        return prefix + "_" + startMillis;
    }

    public static String suffixWithDate(String prefix, Date start) {
        return suffixWithDate(prefix, start.getTime());
    }

    /**
     * Sets the title of the activity's action bar, the support one for AppCompat activities.
     */
    public static void setActionBarTitle(Activity activity, CharSequence title) {
        if (activity instanceof AppCompatActivity) {
            setSupportActionBarTitle((AppCompatActivity) activity, title);
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }

    public static void setSupportActionBarTitle(AppCompatActivity activity, CharSequence title) {
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
