/*
 * Sync service contract: callers query its running and syncing state, register Listener callbacks
 * and read the sync results.
 */
package com.torbetec.android.basis.peak;

public interface ISyncService {
    /**
     * Every method is empty, so subclasses override only the events they need.
     */
    public class Listener {
        public void onStart() {
        }
        public void onProgress(float percentComplete) {
        }
        public void onTransferProgress(int numTransferred, int totalToTransfer) {
        }
        public void onResult(SyncResult result) {
        }
        public void onFinish() {
        }

        public void onCancel() {
        }

        public void onStatus(FirmwareUpdateManager.ResponseStatus status) {
        }
    }

    boolean isRunning();
    boolean isSyncing();
    void addListener(Listener listener);
    void removeListener(Listener listener);
    SyncResultList getSyncResults();
}
