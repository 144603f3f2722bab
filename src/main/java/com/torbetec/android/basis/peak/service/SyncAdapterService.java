/*
 * Android bound service that gives the system sync framework the binder of one SyncAdapter shared
 * across the process.
 */
package com.torbetec.android.basis.peak.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torbetec.android.basis.peak.syncadapter.SyncAdapter;

public class SyncAdapterService extends Service {
    /**
     * Guards lazy creation so the adapter is built once. The adapter is static, so every instance
     * of this service shares it.
     */
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("WorkoutSyncService", "Service created");
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("WorkoutSyncService", "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having already created the adapter; Android calls onCreate before
        // onBind.
        return syncAdapter.getSyncAdapterBinder();
    }
}
