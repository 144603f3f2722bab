package com.torbetec.android.basis.peak;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to SyncService in the same process: on connect it unwraps the local binder, keeps the
 * service and registers the listener on it; on disconnect it drops the reference.
 */
public class SyncServiceConnection implements ServiceConnection {
    private final ISyncService.Listener listener;
    private ISyncService service;

    public SyncServiceConnection(ISyncService.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
        // The cast requires the binder to be SyncService's own LocalBinder object.
        SyncService.LocalBinder binder = (SyncService.LocalBinder) iBinder;
        service = binder.getService();
        service.addListener(listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        service = null;
    }
}
