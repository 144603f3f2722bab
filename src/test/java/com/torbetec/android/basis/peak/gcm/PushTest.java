/*
 * Sends push messages into the app through Host steps and checks the notifications they post and
 * where tapping them leads. loggedIn returns a host with the paired watch and MainActivity shown;
 * the other tests only launch the app. Habit and feed-item pushes post notification id 5, habit
 * pushes stack there until dismissed, unlock pushes use id 6, and the test taps notification 10 to
 * open sharing. shown looks up a posted notification by id. The app-wide notification stack lives
 * in Global, so it is cleared before each test.
 */
package com.torbetec.android.basis.peak.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.activity.FeedItemSharingActivity;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.basis.peak.fragments.FeedFragment;
import com.torbetec.android.basis.peak.fragments.HabitFragment;
import com.torbetec.android.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;

/** Push messages sent through the Play services stand-in to GCMBroadcastReceiver and GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The current time in epoch seconds. It is fixed once when the class loads and used as the
     * event time of the pushes.
     */
    private static final String NOW = String.valueOf(System.currentTimeMillis() / 1000);

    /** The seeded user logged in on a phone whose watch is paired: the app shows MainActivity. */
    public static Host loggedIn() throws Exception {
        Host host = new Host();
        // The address comes from the host's own watch, so login finds a paired watch.
        Global.INSTANCE.persistent.setPairedDeviceAddress(host.watch.getAddress());
        host.logIn("com.torbetec.android.basis.peak.activity.LoginActivity");
        host.await(() -> host.current() instanceof MainActivity);
        return host;
    }

    /** The stack of habit notifications lives as long as the app's process; each test starts a new one. */
    @Before
    public void newProcess() {
        Global.INSTANCE.basisNotificationManager.clearNotifications();
    }

    private static String habit(String title, String habit, long eventTime) {
        // The title and habit are pasted into the JSON without escaping, so they must not contain
        // quotes; the event time is in epoch seconds.
        return "push:notification_show_habit={\"notification_title\":\"" + title + "\",\"notification_details\":\"Well done\","
                + "\"habit_name\":\"" + habit + "\",\"event_time\":" + eventTime + "}";
    }

    private static Notification shown(Host host, int id) {
        for (StatusBarNotification notification : host.notifications()) {
            if (notification.getId() == id) {
                return notification.getNotification();
            }
        }
        // Fails the test when no posted notification has that id.
        throw new AssertionError("No notification " + id);
    }

    @Test
    public void habitPushOpensTheHabitsOnItsDay() throws Exception {
        Host host = loggedIn();
        // The push's event time is noon on Monday of the current week. Opening it must request
        // that week's habits with Monday's date.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        host.step(habit("Step It Up", "steps_per_day", monday.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()));
        assertEquals("Step It Up", shown(host, 5).extras.getString(Notification.EXTRA_TITLE));
        host.step("notification:Step It Up");
        assertTrue(((MainActivity) host.current()).getSupportFragmentManager().findFragmentByTag("content frame") instanceof HabitFragment);
        assertTrue(host.server.requests().toString().contains("/api/habits/week?date=" + monday));
        // Opening the notification also removes it from the shade.
        assertEquals(0, host.notifications().length);
        host.close();
    }

    @Test
    public void habitPushesStackUntilDismissed() throws Exception {
        Host host = loggedIn();
        host.step(habit("Get More Sleep", "more_night_sleep", Long.parseLong(NOW)));
        // dismissed: the next push starts a new stack
        shown(host, 5).deleteIntent.send();
        host.step(habit("Step It Up", "steps_per_day", Long.parseLong(NOW)));
        host.step(habit("Bedtime", "consistent_bedtime", Long.parseLong(NOW)));
        // Only the two pushes that came after the dismissal are lines of the stack.
        assertEquals(2, shown(host, 5).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // tapping the stack opens the activity feed
        host.step("notification:5");
        assertTrue(((MainActivity) host.current()).getSupportFragmentManager().findFragmentByTag("content frame") instanceof FeedFragment);
        // Tapping the stack also empties the app's stored notification list.
        assertTrue(Global.INSTANCE.basisNotificationManager.getNotifications().isEmpty());
        host.close();
    }

    @Test
    public void feedItemPushOpensItsHabit() throws Exception {
        Host host = new Host();
        host.launch(Host.LAUNCHER);
        host.step("push:notification_feed_item={\"event_time\":" + NOW + ",\"start\":1700000000,\"habit\":{\"name\":\"steps_per_day\"},"
                + "\"notification\":{\"title\":\"Habit won\",\"message\":\"You won Step It Up\"}}");
        Notification notification = shown(host, 5);
        assertEquals("You won Step It Up", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("steps_per_day", intent.getStringExtra(Global.EXTRA_HABIT_TEMPLATE_NAME));
        // The event time in the intent is the push's seconds converted to milliseconds.
        assertEquals(Long.parseLong(NOW) * 1000, intent.getLongExtra(Global.EXTRA_DATE_MILLIS, 0));
        host.close();
    }

    @Test
    public void unlockPushOpensTheHabits() throws Exception {
        Host host = new Host();
        host.launch(Host.LAUNCHER);
        host.step("push:notification_unlock_habit={\"notification_title\":\"New habit unlocked\",\"notification_details\":\"Pick one\","
                + "\"event_time\":" + NOW + "}");
        Intent intent = shadowOf(shown(host, 6).contentIntent).getSavedIntent();
        assertEquals("unlock_habit", intent.getStringExtra(Global.EXTRA_HABIT_TEMPLATE_NAME));
        host.close();
    }

    @Test
    public void dataProcessedPushSyncsGoogleFitWhenOn() throws Exception {
        Host host = loggedIn();
        String push = "push:notification_data_processed={\"status\":\"ok\",\"start_time\":" + NOW + ",\"end_time\":"
                + (Long.parseLong(NOW) + 3600) + ",\"upload_md5sum\":\"0f\"}";
        host.step(push);
        // With the Google Fit switch off, the data-processed push makes no /api/bodystates
        // request. After the switch is turned on in drawer item 8, the same push does.
        assertTrue(!host.server.requests().toString().contains("/api/bodystates"));
        host.step("item:nav_left_drawer=8");
        host.step("click:settings_google_fit_switch");
        host.step(push);
        assertTrue(host.server.requests().toString().contains("/api/bodystates"));
        host.close();
    }

    @Test
    public void newActivityPushOffersSharing() throws Exception {
        Host host = loggedIn();
        host.step("push:newly_sealed_activities=[{\"type\":\"walk\",\"start_time\":\"2024-05-01T08:00:00Z\",\"end_time\":"
                + "\"2024-05-01T08:10:00Z\",\"actual_duration\":600}]");
        // The walk push posts nothing. The run push posts notification 10, which opens
        // FeedItemSharingActivity showing "Run".
        assertEquals(0, host.notifications().length);
        host.step("push:newly_sealed_activities=[{\"type\":\"run\",\"start_time\":\"2024-05-01T12:00:00Z\",\"end_time\":"
                + "\"2024-05-01T12:30:00Z\",\"actual_duration\":1800}]");
        host.step("notification:10");
        assertEquals(FeedItemSharingActivity.class, host.current().getClass());
        assertTrue(host.visibleTexts().contains("Run"));
        host.close();
    }

    @Test
    public void unknownPushIsDropped() throws Exception {
        Host host = new Host();
        host.launch(Host.LAUNCHER);
        host.step("push:notification_unknown={}");
        assertEquals(0, host.notifications().length);
        // the service goes on with the next message
        host.step(habit("Step It Up", "steps_per_day", Long.parseLong(NOW)));
        assertEquals(1, host.notifications().length);
        host.close();
    }
}
