package com.torbetec.android.basis.peak.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbetec.android.basis.peak.Global;

/**
 * Receives the delete intent of the stacked basis notification: once the user dismisses it, the
 * stack is emptied so the next notification starts a fresh one.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.torbetec.notifications.notification_cleared".equals(intent.getAction())) {
            Global.INSTANCE.basisNotificationManager.clearNotifications();
        }
    }
}
