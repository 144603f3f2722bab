/*
 * Schedules and handles two repeating wake-up alarms aimed back at this receiver. The first is a
 * roughly daily alarm that starts at midnight on the next weekday and sets the persistent
 * recall-fired flag. The second repeats every 28 days from 9:00 on a month's first Wednesday
 * and shows the recall notification linking to a web page. scheduleAlarms must be
 * called to arm them, and each call cancels the previous PendingIntents before registering new
 * ones.
 */
package com.torbetec.android.basis.peak.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.notification.NotifyUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class RecallAlarmReceiver extends BroadcastReceiver {

    private static String TAG = RecallAlarmReceiver.class.getSimpleName();

    /**
     * Both alarms use request code 0, so these action strings are what keep their PendingIntents
     * distinct; alarms already armed with an old action value would match neither branch of
     * onReceive.
     */
    private static final String RECALL_ALARM_TRIGGERED_INTENT_ACTION =
            "com.torbetec.android.basis.peak.recall_alarm_intent_action";
    private static final String RECALL_NOTIFICATION_TRIGGERED_INTENT_ACTION =
            "com.torbetec.android.basis.peak.recall_notification_intent_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(RECALL_ALARM_TRIGGERED_INTENT_ACTION)) {
            // the recall alarm fired: remember it in the persistent settings
            Global.INSTANCE.persistent.setNotifyRecallDialog(true);
        } else if (intent.getAction().equals(RECALL_NOTIFICATION_TRIGGERED_INTENT_ACTION)) {
            // show the recall notification, opening the learn-more page when tapped
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse("http://www.wearable.example/learn-more"));
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            NotifyUtil.showNotification(context.getString(R.string.recall_dialog_title),
                            context.getString(R.string.recall_message),
                            pIntent,
                            -1);
        }
    }

    // Schedules the daily recall alarm and the recall notification alarm
    public static void scheduleAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel any existing alarm
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, createRecallAlarmIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Fetching with FLAG_UPDATE_CURRENT and then cancelling drops the previous matching
        // PendingIntent, so the getBroadcast below creates a fresh one.
        intent.cancel();
        // Schedule new alarm
        Calendar alarm = Calendar.getInstance();
        // Picks the weekday after today, wrapping Saturday (7) to Sunday (1); e.g. Tuesday (3)
        // becomes Wednesday (4), which is then set within the calendar's current week, or within
        // the next week when that weekday is the first day of the week.
        int todayInWeek = alarm.get(Calendar.DAY_OF_WEEK);
        if (todayInWeek == Calendar.SATURDAY) {
            // if today is Saturday, set to Sunday
            todayInWeek = 1;
        } else {
            todayInWeek += 1;
        }
        alarm.set(Calendar.DAY_OF_WEEK, todayInWeek);
        if (todayInWeek == alarm.getFirstDayOfWeek()) {
            alarm.add(Calendar.WEEK_OF_YEAR, 1);
        }

        alarm.set(Calendar.HOUR_OF_DAY, 0);
        alarm.set(Calendar.MINUTE, 0);
        alarm.set(Calendar.SECOND, 0);
        alarm.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        new StringBuilder("Day Alarm set to: ").append(alarm.getTime().toString());

        intent = PendingIntent.getBroadcast(context, 0, createRecallAlarmIntent(context), 0);

        // Wall-clock time that wakes the device; inexact repeating lets the system shift delivery,
        // so the midnight start and the daily spacing are approximate.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, intent);

        // Set a notification alarm for the first Wednesday of the month at 9am, repeating every 28 days
        AlarmManager am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar notificationAlarm = Calendar.getInstance();

        // stay in this month only while its first Wednesday 9am is still ahead
        boolean stayInThisMonth = false;
        // Example: on a day before the month's first Wednesday, or on that Wednesday before 9:00,
        // the alarm stays in this month; on that Wednesday at 10:00, or on any later day, it moves
        // to next month.
        if (notificationAlarm.get(Calendar.DAY_OF_MONTH) <= 7) {
            int dayInWeek = notificationAlarm.get(Calendar.DAY_OF_WEEK);
            int daysToWednesday = (Calendar.WEDNESDAY - dayInWeek + 7) % 7;
            stayInThisMonth = notificationAlarm.get(Calendar.DAY_OF_MONTH) + daysToWednesday <= 7
                    && (daysToWednesday > 0 || notificationAlarm.get(Calendar.HOUR_OF_DAY) < 9);
        }
        if (!stayInThisMonth) {
            int month = notificationAlarm.get(Calendar.MONTH);
            // December (11) would otherwise be set to month 12, so it becomes January (0) and the
            // year is advanced by one.
            if (month == Calendar.DECEMBER) {
                // jump to January of the next year
                notificationAlarm.set(Calendar.MONTH, Calendar.JANUARY);
                notificationAlarm.add(Calendar.YEAR, 1);
            } else {
                // Otherwise jump to current month plus one
                notificationAlarm.set(Calendar.MONTH, month + 1);
            }
        }

        notificationAlarm.set(Calendar.HOUR_OF_DAY, 9);
        notificationAlarm.set(Calendar.MINUTE, 0);
        notificationAlarm.set(Calendar.SECOND, 0);
        // DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH together select the first Wednesday of the chosen
        // month, and the time fields above put it at 9:00:00.
        notificationAlarm.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        notificationAlarm.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
        notificationAlarm.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        new StringBuilder("Notification Alarm set to: ").append(notificationAlarm.getTime().toString());

        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0,
                createRecallNotificationIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        cancelIntent.cancel();
        PendingIntent intent2 = PendingIntent.getBroadcast(context, 0,
                createRecallNotificationIntent(context), 0);
        // The interval is INTERVAL_DAY times 28 in milliseconds, so the notification repeats on a
        // four-week cycle rather than once per calendar month.
        am2.setInexactRepeating(AlarmManager.RTC_WAKEUP, notificationAlarm.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 28, intent2);
    }

    private static Intent createRecallAlarmIntent(Context context) {
        Intent recallAlarmIntent = new Intent(context, RecallAlarmReceiver.class);
        recallAlarmIntent.setAction(RECALL_ALARM_TRIGGERED_INTENT_ACTION);
        return recallAlarmIntent;
    }

    private static Intent createRecallNotificationIntent(Context context) {
        Intent recallNotificationIntent = new Intent(context, RecallAlarmReceiver.class);
        recallNotificationIntent.setAction(RECALL_NOTIFICATION_TRIGGERED_INTENT_ACTION);
        return recallNotificationIntent;
    }

}
