/*
 * Sets up process-wide services when the Android application starts, and holds the Dagger object
 * graph and leak watcher for the rest of the app. attachBaseContext installs MultiDex first.
 * onCreate then starts crash reporting and leak watching, builds the graph and injects its own
 * fields from it. It goes on to hand the app context and bus to shared singletons, set up
 * networking and image loading, start managers and schedule alarms. Other components reach the
 * graph and the RefWatcher through the two provider interfaces.
 */
package com.torbetec.android.basis.peak;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.torbetec.android.basis.peak.broadcast.RecallAlarmReceiver;
import com.torbetec.android.basis.peak.manager.ActivitySharingManager;
import com.torbetec.android.basis.peak.manager.MediaControlManager;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.service.LocationService;
import com.torbetec.android.basis.peak.util.AppInstrumentation;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.basis.peak.util.RobolectricUtil;
import com.torbetec.android.basis.peak.util.i18nUtil;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.core.Instrumentation;
import com.torbetec.android.core.Log;
import com.torbetec.android.core.LogHeaderProvider;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import dagger.ObjectGraph;

import io.fabric.sdk.android.Fabric;

import javax.inject.Inject;

public class BasisApplication extends Application implements ObjectGraphProvider, RefWatcherProvider {

    private ObjectGraph objectGraph;
    private RefWatcher refWatcher;

    @Inject
    Bus bus;
    @Inject
    ActivitySharingManager activitySharingManager;

    @Override
    public void onCreate() {

        super.onCreate();

        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        // Kept for getRefWatcher, which returns null until this line has run.
        refWatcher = LeakCanary.install(this);

        // log header initialization
        com.torbetec.android.core.Log.initialize(getApplicationContext(), new LogHeaderProvider() {
            // The header is built on each call, so it shows the values current at that moment
            // rather than those at startup.
            @Override
            public final String getHeader() {
                return "\n" +
                        "Server domain: " + Global.INSTANCE.persistent.getServerDomain() + "\n" +
                        "Server version: " + Global.INSTANCE.persistent.getServerVersion() + "\n" +
                        "User email: " + Global.INSTANCE.persistent.getEmail() + "\n" +
                        "Fingerprint: " + Build.FINGERPRINT + "\n" +
                        "User-visible Make: " + Build.MANUFACTURER + "\n" +
                        "User-visible Model: " + Build.MODEL + "\n" +
                        "Firmware version: " + WatchManager.getFirmwareVersionString() + "\n" +
                        "Firmware language: " + Global.INSTANCE.persistent.getLastWatchLanguage() + "\n" +
                        "App language: " + i18nUtil.getLanguage();
            }
        });

        // plus layers the graphs, so the Resources dependency of ApiDataTransformerModule is found
        // in the CommonModule graph, and ApplicationModule sees the bindings of both graphs below
        // it.
        objectGraph = ObjectGraph.create(new CommonModule(this))
                .plus(new ApiDataTransformerModule())
                .plus(new ApplicationModule());

        // Fills bus and activitySharingManager; setBus below reads bus, so moving this call later
        // would hand it null.
        objectGraph.inject(this);

        Context appContext = getApplicationContext();
        Global.INSTANCE.setAppContext(appContext);
        BGDeviceManager.setAppContext(appContext);
        BGDeviceManager.setBus(bus);

        Instrumentation.init(getApplicationContext(), true, false);
        AppInstrumentation.APP.initialize();
        // Initialised before the OkHttp client is read from it on the next line.
        Global.INSTANCE.web.init();

        OkHttpClient okHttpClient = Global.INSTANCE.web.getClient().getOkHttpClient();
        // Without an OkHttp client no Picasso singleton is set here, and Picasso builds its
        // default one on first use.
        if (okHttpClient != null) {
            Picasso picasso = new Picasso.Builder(this).downloader(new OkHttpDownloader(okHttpClient)).build();
            Picasso.setSingletonInstance(picasso);
        }

        MixPanelUtil.initTracking();

        //start any managers below
        objectGraph.get(WatchManager.class);
        // get() is called only to construct the manager and its dependencies; the returned
        // instance is dropped.
        objectGraph.get(PlaygroundManager.class);
        objectGraph.get(MediaControlManager.class);

        Crashlytics.setUserEmail(Global.INSTANCE.persistent.getEmail());

        i18nUtil.initSupportedLocales();

        // the product recall alarms: the daily one asks for the recall notice, the other shows its notification
        RecallAlarmReceiver.scheduleAlarms(appContext);

        // Location tracking is only started when the stored geo preference is on.
        if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
            LocationService.startIfPermitted(getApplicationContext());
        }
    }

    /**
     * Returns null if called before onCreate has built the graph.
     */
    @Override
    public final ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    @Override
    public final RefWatcher getRefWatcher() {
        return refWatcher;
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // A RuntimeException from MultiDex.install is ignored only when running under Robolectric;
        // otherwise it is rethrown and startup fails.
        try {
            MultiDex.install(this);
        }
        catch (RuntimeException exception) {
            if (!RobolectricUtil.isRobolectric()) {
                throw exception;
            }
        }
    }
}
