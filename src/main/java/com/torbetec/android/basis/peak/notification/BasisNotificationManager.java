package com.torbetec.android.basis.peak.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for adding basis notifications.  Currently holds only enough information to create
 * stacked notifications in the android notification manager.
 */
public class BasisNotificationManager {

    /**
     * Holds only the title and text. The icon key passed in is dropped.
     */
    class BasisNotification {
        String title;
        String text;
    }

    private List<BasisNotification> notifications;

    public BasisNotificationManager() {
        notifications = new ArrayList<>();
    }

    /**
     *
     * @return A list of currently stored basis notifications.
     */
    public final List<BasisNotification> getNotifications() {
        // Returns the live list, not a copy, newest first. Changes made through it affect later
        // stacked notifications.
        return notifications;
    }

    /**
     * Adds a notification to the front of this manager's list.
     *
     * @param title notification title
     * @param text notification text
     * @param iconKey icon key (not stored)
     */
    public final void addNotification(final String title, final String text, final String iconKey) {
        BasisNotification notification = new BasisNotification();
        notification.title = title;
        notification.text = text;
        // Inserting at index 0 keeps the newest entry first, so the stacked notification lists the
        // most recent on top.
        notifications.add(0, notification);
    }

    /**
     * Clears all basis notifications from this manager.
     */
    public final void clearNotifications() {
        notifications.clear();
    }
}
