/*
 * Reference-counts a single partial wake lock so nested acquire/release pairs hold it once: the
 * first acquire takes it, the last matching release frees it, and a release with no matching
 * acquire throws.
 */
package com.torbetec.android.basis.peak;

import android.os.PowerManager;

public class RecursivePartialWakeLock {
    
    private final PowerManager.WakeLock wakeLock;
    private int lockCount = 0;
    
    public RecursivePartialWakeLock(PowerManager powerManager) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
    }
    
    public final synchronized void acquire() {
        if (lockCount++ == 0) {
            wakeLock.acquire();
        }
    }
    
    public final synchronized void release() {
        if (lockCount <= 0) {
            throw new RuntimeException(this.getClass().getSimpleName() + " must be locked to unlock");
        }
        if (--lockCount == 0) {
            wakeLock.release();
        }
    }
}
