package com.torbetec.android.basis.peak.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.host.Host;
import com.torbetec.android.watch.StandInWatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Before
    public void forgetEarlierWatch() throws Exception {
        Host.forgetEarlierWatch();
    }

    /** The seeded user logs in and pairs the watch, as a new user does. */
    static Host paired() throws Exception {
        Host host = new Host();
        host.logIn(Host.LAUNCHER);
        host.step("wait:1000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.await(20, () -> host.current() instanceof MainActivity && host.visibleTexts().contains("Connected"));
        return host;
    }

    /** A whitelisted app's notification reaches the watch; dismissed there, it leaves the phone too. */
    @Test
    public void whitelistedAppNotificationReachesWatchAndDismissalClearsIt() throws Exception {
        Host host = paired();
        // The other-notifications row shows once its labs switch is on.
        host.play("install:com.example.chat=Chat;item:nav_left_drawer=7;click:other_notification_item/feature_switch;back;back;"
                + "open:com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity;click:notifications_display_switch;click:Cancel;click:notification_other_filter;click:fab;"
                + "item:android:list=0;back;back;wait:1000;post:com.example.chat=Ann|Lunch at noon?");
        host.await(5, () -> !host.watch.getShownNotifications().isEmpty());
        StandInWatch.WatchNotification shown = host.watch.getShownNotifications().get(0);
        assertEquals("Ann", shown.title);
        assertTrue(shown.text, shown.text.startsWith("Lunch at noon?"));
        host.step("watch:dismiss");
        assertEquals(0, ((android.service.notification.NotificationListenerService) host.service(
                NotificationHandlerService.class.getName())).getActiveNotifications().length);
        host.close();
    }

    /** Turns every watch notification on in the settings screen and leaves it (the access prompt is declined). */
    private static void allOn(Host host) throws Exception {
        host.play("open:com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity;"
                + "click:notifications_display_switch;click:Cancel;back;wait:500;click:Cancel");
    }

    /** A ringing phone shows the caller on the watch; declining there is handed to the app. */
    @Test
    public void incomingCallReachesWatchAndCanBeDeclined() throws Exception {
        Host host = paired();
        allOn(host);
        host.step("broadcast:android.intent.action.PHONE_STATE?state=RINGING&incoming_number=5550100");
        host.await(5, () -> !host.watch.getShownNotifications().isEmpty());
        StandInWatch.WatchNotification call = host.watch.getShownNotifications().get(0);
        assertEquals(StandInWatch.TYPE_INCOMING_CALL, call.type);
        assertEquals("5550100", call.subtitle);
        host.step("watch:decline");
        assertTrue(host.watch.getReceivedCommands().contains(StandInWatch.NOTIFICATION));
        host.step("broadcast:android.intent.action.PHONE_STATE?state=IDLE");
        Host.settle(500);
        assertTrue(host.watch.getShownNotifications().isEmpty());
        host.close();
    }

    /** The account switches come from the server and what the user changes goes back to it; the watch switches stay on the phone. */
    @Test
    public void notificationSettingsPersistOnServer() throws Exception {
        Host host = paired();
        host.step("open:com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity");
        assertTrue(((android.widget.Checkable) host.find("daily_success_switch")).isChecked());
        host.play("click:weekly_notifications_switch;click:notifications_email_switch;back;wait:500");
        assertTrue(host.server.account("demo@example.com").notifications.get("sleep_newsletter").get("email").asBoolean());
        assertTrue(com.torbetec.android.basis.peak.Global.INSTANCE.persistent.isWatchNotificationsEmail());
        assertTrue(host.visibleTexts().toString(), host.dialog() != null);
        host.close();
    }

    /** Playing music shows on the watch; a command from the watch reaches the player. */
    @Test
    public void mediaCommandFromWatchReachesPlayer() throws Exception {
        Host host = paired();
        host.play("open:com.torbetec.android.basis.peak.activity.PlaygroundSettingsActivity;click:media_control_item/feature_switch;"
                + "broadcast:com.android.music.playstatechanged?artist=Nina&track=Sunrise&playing=true;wait:500;watch:pause");
        assertEquals(2, host.watch.getMediaState());
        assertEquals("Nina", host.watch.getMediaAttribute(2));
        java.util.List<android.content.Intent> sent = shadowOf(host.app()).getBroadcastIntents();
        assertEquals("pause", sent.get(sent.size() - 1).getStringExtra("command"));
        host.close();
    }

    /** The test screen sends a made-up notification to the watch. */
    @Test
    public void testScreenSendsNotification() throws Exception {
        Host host = paired();
        host.play("open:com.torbetec.android.basis.peak.activity.NotificationTestActivity;type:from=Bob;type:subject=Hello;"
                + "type:body=Test body;click:notification_send_button;wait:500");
        host.await(5, () -> !host.watch.getShownNotifications().isEmpty());
        assertEquals("Bob", host.watch.getShownNotifications().get(0).title);
        host.close();
    }
}
