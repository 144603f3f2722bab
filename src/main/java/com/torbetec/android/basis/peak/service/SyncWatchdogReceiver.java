/*
 * Broadcast receiver that starts a watch sync when no sync is recorded or the last one is more
 * than fifty minutes old. On first use it injects its WatchManager from the application's object
 * graph. It logs a tracking event with the minutes since the last sync and then starts the sync,
 * but only while the watch is connected and a network is available.
 */
package com.torbetec.android.basis.peak.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.ble.BGDeviceManager;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class SyncWatchdogReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = SyncWatchdogReceiver.class.getSimpleName();
	private static final long MAX_SYNC_AGE_MS = TimeUnit.MINUTES.toMillis(50);

	@Inject public WatchManager watchManager = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		long lastSync = Global.INSTANCE.persistent.getLastSyncTime();
		long time = System.currentTimeMillis();
		long sync = time - lastSync;
		// A stored time of 0 means no sync has happened yet. Otherwise the age must exceed
		// 3,000,000 ms, so a sync 51 minutes ago (3,060,000 ms) triggers one and a sync 50 minutes
		// ago does not.
		if (lastSync == 0 || sync > MAX_SYNC_AGE_MS) {
			// The cast requires the application object to implement ObjectGraphProvider.
			if (watchManager == null) {
				((ObjectGraphProvider)context.getApplicationContext()).getObjectGraph().inject(this);
			}
			// Force a sync only when the watch is connected and the network is available
			if (watchManager != null && BGDeviceManager.isConnected() && NetworkUtil.isNetworkAvailable()) {
				Tracking.trackEventPairs("WatchdogForceSync",
						Pair.create("TimeSinceLastSync", TimeUnit.MILLISECONDS.toMinutes(sync))
				);
				WatchManager.startSync();
			}
		}
	}
}
