package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.manager.WatchManager;

public class NotificationHelper {
    /**
     * Notifications are forwarded only when the watch firmware is at least version 1.8.
     */
    public static boolean isWatchVersionSupported() {
        long firmwareVersion = WatchManager.getFirmwareVersion();
        // make sure the firmware version supports notifications
        return firmwareVersion >= WatchManager.firmwareVersion1_8;
    }
}
