package com.torbetec.android.basis.peak;

import com.squareup.leakcanary.RefWatcher;

/**
 * Gets the leak detector reference watcher instance.
 */
public interface RefWatcherProvider {
    /**
     * Returns the leak-detection watcher shared by the provider.
     */
    RefWatcher getRefWatcher();
}
