/*
 * Holds app-wide shared objects as one enum constant: a two-thread executor, the web controller,
 * persistent settings, a JSON mapper, analytics handles, the notification manager and the running
 * sync service. It also starts the sync service with an hourly watchdog alarm and stops it when a
 * service reference is set. It reads app and firmware version data. setAppContext must run before
 * the version getters, which otherwise fall back to an empty name or code 0.
 */
package com.torbetec.android.basis.peak;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torbetec.android.basis.peak.notification.BasisNotificationManager;
import com.torbetec.android.basis.peak.service.SyncWatchdogReceiver;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.core.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum Global {
    INSTANCE;

    private static final String LOG_TAG = "Global";
    public static final String DEVICE_MODEL = "2";
    public static final String EXTRA_DATE_MILLIS = "com.torbetec.android.basis.intent.date_millis";
    public static final String EXTRA_START_TIME = "com.torbetec.android.basis.intent.start_time";
    public static final String EXTRA_END_TIME = "com.torbetec.android.basis.intent.end_time";
    public static final String EXTRA_HABIT_SLOT_INDEX = "com.torbetec.android.basis.intent.habit_slot_index";
    public static final String EXTRA_HABIT_TEMPLATE_NAME = "com.torbetec.android.basis.intent.habit_template_name";

    /**
     * Fixed pool of two threads shared across the app; extra tasks wait in its queue.
     */
    public ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(2);
    private Context appContext;
    public WebController web = new WebController();
    public Persistent persistent = new Persistent();
    public ObjectMapper jsonMapper = new ObjectMapper();
    public MixpanelAPI mixPanel;
    public MixpanelAPI mixPanelDev;
    public BasisNotificationManager basisNotificationManager = new BasisNotificationManager();
    /**
     * Set elsewhere; stopServiceWithoutNotification does nothing while it is null.
     */
    public SyncService mSyncService;
    public String firmwareVersionToBeInstalled = null;

    public final void startSyncService(Context context) {
        context.startService(new Intent(context, SyncService.class));

        // Set up a repeating alarm that triggers the sync watchdog receiver once per hour.
        Intent i = new Intent(context, SyncWatchdogReceiver.class);
        // Request code 0 and flags 0 mean repeated calls get back the matching PendingIntent, so
        // the alarm is replaced rather than added again.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // The first trigger is one hour from now, not immediately. RTC_WAKEUP wakes the device,
        // and inexact timing lets the system batch the alarm.
        long firstRunMillis = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstRunMillis, AlarmManager.INTERVAL_HOUR, pi);
    }

    public final void stopServiceWithoutNotification(Context context) {
        Intent serviceIntent = new Intent(context, SyncService.class);
        if (mSyncService != null) {
            mSyncService.stopSyncService(serviceIntent);
        }
    }

    /**
     * First, the appContext is set.
     * Then, persistent is initialized with it.
     */
    public final void setAppContext(Context context) {
        appContext = context;
        persistent . initDefaults(context);
    }

    public final Context appContext() { return appContext; }

    public final String getVersionName() {
        String versionName;
        try {
            // Any failure, including a null appContext before setAppContext, is logged and yields
            // an empty string.
            versionName = appContext . getPackageManager(). getPackageInfo(appContext . getPackageName(), 0). versionName;
        } catch (Exception e) {
            Log . error(LOG_TAG, "getVersionName " + e.getMessage());
            versionName = "";
        }
        return versionName;
    }

    public final int getVersionCode() {
        int versionCode = 0;
        try {
            // As with the name, any failure is logged and leaves the code at 0.
            versionCode = appContext . getPackageManager(). getPackageInfo(appContext . getPackageName(), 0). versionCode;
        } catch (Exception e) {
            Log . error(LOG_TAG, "getVersionCode " + e.getMessage());
        }
        return versionCode;
    }

    public final String getFirmwareVersion() {
        long persistentFwVersion = persistent . getFirmwareVersion();
        StringBuffer fwVersion = new StringBuffer();
        // The stored number packs minor and patch as two decimal digits each below the major. For
        // example, 10203 becomes 1.2.3 and 123456 becomes 12.34.56.
        fwVersion.append( (int)(persistentFwVersion / 10000) )
                 .append( "." )
                 .append( (int)((persistentFwVersion % 10000) / 100) )
                 .append( "." )
                 .append( (int)(persistentFwVersion % 100) );

        return fwVersion.toString();
    }

    /**
     * Returns the packed number unformatted, for example 10203 rather than 1.2.3.
     */
    public final long getFirmwareVersionMagic() { return persistent . getFirmwareVersion(); }
}
