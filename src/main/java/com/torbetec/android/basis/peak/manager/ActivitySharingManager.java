/*
 * The manager receives NewActivityProcessedMessage events from the Otto bus and turns a qualifying
 * one into a tappable notification that opens FeedItemSharingActivity. Each event goes through
 * null checks and a per-type duration threshold. A qualifying event then gets an
 * ActivityFeedExercise built for the intent and its strings selected, and finally the notification
 * and an analytics event are sent. The bus field must be filled by injection before registration,
 * so the constructor order matters.
 */
package com.torbetec.android.basis.peak.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.FeedItemSharingActivity;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.gcm.message.NewActivityProcessedMessage;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Listens for processed activities and posts a sharing notification
 * for long enough rides, runs and walks.
 */
public class ActivitySharingManager {

    @Inject
    Bus bus;

    /**
     * Injection must come first: bus stays null until the object graph fills it, and register
     * would throw on it.
     */
    public ActivitySharingManager(final Context ctx) {

        ((ObjectGraphProvider) ctx.getApplicationContext()).getObjectGraph().inject(this);

        bus.register(this);
    }

    @Subscribe
    public void onActivityFoundEvent(final NewActivityProcessedMessage newActivityProcessedEvent) {
        // A null event, or one missing its type, start or end, is reported to Crashlytics as a
        // non-fatal exception and dropped without any notification.
        if (newActivityProcessedEvent == null) {
            Crashlytics.logException(new NullPointerException("NewActivityProcessedEvent is null. Cannot send sharing notification!"));
            return;
        }
        if (newActivityProcessedEvent.type == null || newActivityProcessedEvent.end_time == null || newActivityProcessedEvent.start_time == null) {
            Crashlytics.logException(new NullPointerException("start date or end date or type is null in NewActivityProcessedEvent. Cannot send sharing notification. NewActivityProcessedEvent data: " + newActivityProcessedEvent.toString()));
            return;
        }
        new StringBuilder("activity process request found: ").append(newActivityProcessedEvent.toString());

        // actual_duration is compared in seconds: rides need 2400, runs 1200 and walks 2100. A
        // 1500-second run qualifies while a 1500-second walk does not, and any other type never
        // gets a notification.
        if ((newActivityProcessedEvent.actual_duration >= TimeUnit.MINUTES.toSeconds(40L) && newActivityProcessedEvent.type.equals("bike"))
                || (newActivityProcessedEvent.actual_duration >= TimeUnit.MINUTES.toSeconds(20L) && newActivityProcessedEvent.type.equals("run"))
                || (newActivityProcessedEvent.actual_duration >= TimeUnit.MINUTES.toSeconds(35L) && newActivityProcessedEvent.type.equals("walk"))) {

            Context context = Global.INSTANCE.appContext();

            Intent intent = new Intent(context, FeedItemSharingActivity.class);
            String notificationTitle, chartString;

            // The extra carries an exercise built from the event's start of day, its start and end
            // times, the device's default time zone and the type parsed from its API name; the
            // other arguments stay null or 0.
            intent.putExtra("ACTIVITY_FEED_EXERCISE", new ActivityFeedExercise(null,
                    DateUtil.startOfDay(newActivityProcessedEvent.start_time), newActivityProcessedEvent.start_time, newActivityProcessedEvent.end_time,
                    TimeZone.getDefault(), ExerciseType.fromApiName(newActivityProcessedEvent.type), null, null, 0));
            intent.putExtra("from_notification", true);

            // Picks the title word and the chart word that fill the two notification strings for
            // this type.
            switch (newActivityProcessedEvent.type) {
                case "bike":
                    notificationTitle = context.getString(R.string.activity_notification_biking);
                    chartString = context.getString(R.string.activity_notification_ride);
                    break;

                case "run":
                    notificationTitle = context.getString(R.string.activity_notification_running);
                    chartString = context.getString(R.string.chart_activity_run);
                    break;

                case "walk":
                    notificationTitle = context.getString(R.string.activity_notification_walking);
                    chartString = context.getString(R.string.chart_activity_walk);
                    break;

                default:
                    notificationTitle = context.getString(R.string.activity_notification_walking);
                    chartString = context.getString(R.string.chart_activity_walk);
                    break;
            }

            // The chart word is lower-cased before it goes into the sharing text, while the title
            // word goes into the content title unchanged.
            String title = String.format(context.getString(R.string.notifcation_string_sharing), chartString.toLowerCase());
            // FLAG_UPDATE_CURRENT with a fixed request code makes a later notification replace the
            // extras of an earlier pending intent, so an older notification opens the newest
            // exercise.
            NotifyUtil.showNotification(
                    String.format(context.getResources().getString(R.string.activity_notification_content_title), notificationTitle),
                    title,
                    PendingIntent.getActivity(context, 5325235, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT), 10);
            // The analytics event is sent only on the path that showed a notification.
            Tracking.trackEventPairs("PushNotificationSent", Pair.create("PushNotificationType", "sharing"));
        }
    }
}
