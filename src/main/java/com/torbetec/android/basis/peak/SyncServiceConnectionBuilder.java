package com.torbetec.android.basis.peak;

import com.torbetec.android.basis.peak.activity.OverlayActivity;

/**
 * Immutable builder: each with method returns a fresh builder and leaves the original unchanged,
 * and build creates a SyncServiceConnection from the held listener.
 */
public class SyncServiceConnectionBuilder {
    private final OverlayActivity activity;
    private final ISyncService.Listener listener;

    public SyncServiceConnectionBuilder(OverlayActivity activity, ISyncService.Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public final SyncServiceConnectionBuilder withListener(ISyncService.Listener listener) {
        return new SyncServiceConnectionBuilder(activity, listener);
    }

    public final SyncServiceConnectionBuilder withActivity(OverlayActivity activity) {
        return new SyncServiceConnectionBuilder(activity, listener);
    }

    /**
     * Only the listener reaches the connection; each call makes a new connection object.
     */
    public final SyncServiceConnection build() {
        return new SyncServiceConnection(listener);
    }
}
