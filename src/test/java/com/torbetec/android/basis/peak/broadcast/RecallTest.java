/*
 * Drives a logged-in app through the two recall alarms in order. The notification alarm posts the
 * "Product recall" notification, and after the recall alarm the next launcher start opens
 * RecallDialogActivity with a days-left count. Dismissing the dialog returns to MainActivity and
 * clears the persistent notify-recall flag, so a second launch goes straight to MainActivity. The
 * login comes from PushTest.loggedIn, which sets up the paired watch and the server state.
 */
package com.torbetec.android.basis.peak.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.basis.peak.activity.RecallDialogActivity;
import com.torbetec.android.basis.peak.gcm.PushTest;
import com.torbetec.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The product recall alarms, their notification and the recall notice at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {

    @Test
    public void recallAlarmsShowNotificationAndNoticeUntilClosed() throws Exception {
        Host host = PushTest.loggedIn();
        host.step("alarm:recall_notification_intent_action");
        assertEquals("Product recall", host.notifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        host.step("alarm:recall_alarm_intent_action");
        host.launch(Host.LAUNCHER);
        assertEquals(RecallDialogActivity.class, host.current().getClass());
        // the server's end-of-life date is two years ahead
        assertTrue(host.visibleTexts().contains("days left"));
        // The count is the visible text just before "days left"; requiring at least 729 leaves a
        // day of slack under two 365-day years.
        assertTrue(Integer.parseInt(host.visibleTexts().get(host.visibleTexts().indexOf("days left") - 1)) >= 729);
        host.step("click:recall_dismiss_dialog");
        assertEquals(MainActivity.class, host.current().getClass());
        assertFalse(Global.INSTANCE.persistent.isNotifyRecallDialog());
        // shown once: the next start goes straight to the main screen
        assertEquals(MainActivity.class, host.launch(Host.LAUNCHER).getClass());
        host.close();
    }
}
