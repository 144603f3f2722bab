package com.torbetec.android.basis.peak.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.basis.peak.util.HabitUtil;
import com.torbetec.android.core.Log;

import java.util.List;

/**
 * Builds and posts notifications through the app context held by Global.
 */
public class NotifyUtil {

    private static final String TAG = "NotifyUtil";

    /** base notification builder with message and title set*/
    public static final void showNotification(CharSequence title, CharSequence message, PendingIntent pendingIntent, int id) {

        // log it out
        Log.info(TAG, "Displaying notification " + '"' + title + '"');

        // build the notification
        Context c = Global.INSTANCE.appContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // Big text style lets long messages expand instead of being cut to one line.
        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message));

        // small heart icon
        builder.setSmallIcon(R.drawable.actionbar_heart_notification);
        builder.setContentIntent(pendingIntent);

        builder.setColor(c.getResources().getColor(R.color.basis_red));

        // The notification is removed when tapped.
        builder.setAutoCancel(true);

        // large icon depending on the notification id
        if (id == 2)
            builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.notification_bluetooth));
        else if (id == 4)
            builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.notification_low_battery));
        else if (id == 6)
            builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.notification_habits_unlocked));
        else if (id == 7)
            builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.notification_firmware_update));


        // show it
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification rather than adding a new
        // one.
        nm.notify(id, builder.build());
    }

    /** show a notification intent that launches an activity */
    public static final void showActivityNotification(String title, String message, Class<?> clazz, int id) {

        // activity launch intent
        Context c = Global.INSTANCE.appContext();
        Intent intent = new Intent(c, clazz);

        // clear top in case this gets opened several times
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Id 2 is the Bluetooth notification. The extra lets the activity know it was opened from
        // it.
        if (id == 2) intent.putExtra("extra_bluetooth_disabled", true);

        // Request code 0 with cancel-current means each call replaces the previous pending intent
        // of the same kind, along with its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // and show the notification
        showNotification(title, message, pendingIntent, id);
    }

    public static final void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager)Global.INSTANCE.appContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Adds a new basis notification to the BasisNotificationManager to keep track of current
     * listing of notifications, and then shows a new or updated (aka stacked) notification to
     * the Android notification tray.
     *
     * @param title notification title
     * @param text notification text
     * @param iconFilename icon file name used for the large icon
     * @param pendingIntent content intent used for a single notification
     */
    public static final void showBasisNotification(String title, String text, String iconFilename, PendingIntent pendingIntent) {
        // Update local manager of notifications
        Global.INSTANCE.basisNotificationManager.addNotification(title, text, iconFilename);

        // build the notification
        Context c = Global.INSTANCE.appContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
        builder.setContentTitle(title);
        builder.setContentText(text);

        // small heart icon
        builder.setSmallIcon(R.drawable.actionbar_heart_notification);
        builder.setColor(c.getResources().getColor(R.color.basis_red));
        builder.setAutoCancel(true);

        // Set a deletion action so recieving receiver can clear notification manager when dismissed in the Android UI
        Intent basisNotificationClearedIntent = new Intent(c, NotificationBroadcastReceiver.class);
        basisNotificationClearedIntent.setAction("com.torbetec.notifications.notification_cleared");
        // When the user dismisses the notification, the receiver can clear the manager's list so
        // the next notification starts a fresh stack.
        builder.setDeleteIntent(PendingIntent.getBroadcast(c, 0, basisNotificationClearedIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        // Now that we have a small notification setup, check to see if we need to use an inbox style
        // based on the size of the notification manager
        List<BasisNotificationManager.BasisNotification> notificationsList = Global.INSTANCE.basisNotificationManager.getNotifications();
        int notificationCount = notificationsList.size();
        // A single entry uses the caller's intent. With two or more, the notification becomes an
        // inbox list that opens the main screen instead.
        if (notificationCount > 1) {
            // Set the notification content info field with the count
            builder.setContentInfo(String.valueOf(notificationCount));

            // Build the inbox style notification
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // Make the top title
            inboxStyle.setBigContentTitle(String.format(c.getResources().getString(R.string.notifications_new), notificationCount));

            // Add multiple lines
            for (final BasisNotificationManager.BasisNotification notification : notificationsList) {
                // Title and text are put into HTML without escaping, so markup characters in them
                // are rendered as markup.
                inboxStyle.addLine(Html.fromHtml("<b>" + notification.title + "</b>  " + notification.text));
            }
            builder.setStyle(inboxStyle);

            // Set the subtext as the user email for the account for multiple notifications
            builder.setSubText(Global.INSTANCE.persistent.getEmail());

            // Set a new pending intent to launch the app instead
            Intent intent = new Intent(c, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Pass a boolean so the app knows it launched from a notification
            intent.putExtra("from_notification", true);
            intent.putExtra("notification_type", "stacked");
            pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        // Large icon resolved from the icon file name
        builder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), HabitUtil.habitIconResource(iconFilename)));

        // show it
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Always posted under one fixed id, so each call replaces the earlier stacked notification
        // instead of adding another.
        nm.notify(BASIS_STACKED_NOTIFICATION_ID, builder.build());
    }

    // Id of the stacked basis notification
    private static final int BASIS_STACKED_NOTIFICATION_ID = 5;

    public static boolean isNotificationListenerEnabled(Context context){
        String packageName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // This is a substring test on the secure setting. A null setting means no listeners are
        // enabled.
        return (flat != null && (flat.contains(packageName)));
    }

    public static Intent createNotificationListenerSettingsIntent() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }
}
