/*
 * Callbacks for sync progress, completion and each reported SyncResult.
 */
package com.torbetec.android.basis.peak;

public interface SyncStatusListener {
    public void onProgress(float progress);
    public void onComplete();

    public void onResult(SyncResult result);
}
