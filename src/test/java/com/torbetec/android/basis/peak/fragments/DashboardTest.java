/*
 * Checks the dashboard and drawer for a user whose watch was paired before login. It covers
 * today's summaries, habits and highlights, the habit tutorial card, the drawer header and
 * sections, a developer-mode path to the connection history, and the sync progress bar. Before
 * each test any earlier watch is forgotten, and after each test the sync service is stopped. logIn
 * is public and returns the paired StandInWatch, so a test can start uploads from it.
 */
package com.torbetec.android.basis.peak.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.ConnectionHistoryActivity;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.basis.peak.activity.SleepPortraitActivity;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.host.Host;
import com.torbetec.android.server.StandInServer;
import com.torbetec.android.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void forgetEarlierWatch() throws Exception {
        Host.forgetEarlierWatch();
    }

    @After
    public void stopSyncService() {
        Host.stopSyncService();
    }

    /** Logs the seeded user in on a phone that paired its watch before: the dashboard shows, loaded, the watch linked. */
    public static StandInWatch logIn(Host host) throws Exception {
        StandInWatch watch = StandInWatch.startPaired();
        // Storing the watch's address before login is what makes this a phone that paired before.
        Global.INSTANCE.persistent.setPairedDeviceAddress(watch.getAddress());
        host.server.setFirmwareStatus("None");
        host.logIn("com.torbetec.android.basis.peak.activity.LoginActivity");
        // The wait ends once the watch is ready, MainActivity is current and its loading overlay
        // is no longer visible. Its result is not checked, so a timeout only shows up as a failed
        // assertion later.
        host.await(() -> watch.isReady() && host.current() instanceof MainActivity
                && host.current().findViewById(R.id.loading_progress_layout).getVisibility() != View.VISIBLE);
        return watch;
    }

    @Test
    public void dashboardShowsTodaysDataHabitsAndHighlights() throws Exception {
        Host host = new Host();
        logIn(host);
        Activity main = host.current();
        List<String> texts = host.visibleTexts();
        assertEquals("Dashboard", texts.get(0));
        assertEquals(DateUtil.formatMonthDay(new Date()).toUpperCase(), host.text("dashboard_date"));
        assertEquals("60", host.text("day_heartrate_summary"));
        // The step count must start with a nonzero digit and may contain thousands separators,
        // e.g. "8,412".
        assertTrue(host.text("day_steps_summary").matches("[1-9][0-9,]*"));
        assertTrue(texts.toString(), texts.contains("Step It Up") && texts.contains("Get More Sleep"));
        // The sleep habit counts last night, the night that the sleep highlight shows.
        String slept = texts.get(texts.indexOf("slept last night") - 1).replace(" hr ", " hrs ");
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.endsWith(", " + slept)));
        // The tutorial card is for users with at most one habit.
        assertEquals(View.GONE, main.findViewById(R.id.dashboard_habit_tutorial).getVisibility());
        // Last night's sleep, among the highlights, opens the sleep screen.
        host.step("click:Sleep");
        assertEquals(SleepPortraitActivity.class, host.current().getClass());
        host.close();
    }

    @Test
    public void tutorialCardShowsForANewUserUntilClosed() throws Exception {
        Host host = new Host();
        // Clearing the seeded account's habits before login gives a user with no habits, and for
        // such a user the tutorial card must show.
        host.server.account(StandInServer.DEMO_EMAIL).habits.clear();
        logIn(host);
        assertEquals(View.VISIBLE, host.find("dashboard_habit_tutorial").getVisibility());
        host.step("click:tutorial_close_button");
        assertEquals(View.GONE, host.find("dashboard_habit_tutorial").getVisibility());
        // After another drawer section loads, the card is still gone, so closing it lasts beyond
        // the view that was clicked.
        host.step("item:nav_left_drawer=2");
        host.await(() -> host.find("loading_progress_layout").getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, host.find("dashboard_habit_tutorial").getVisibility());
        host.close();
    }

    @Test
    public void drawerHeaderSectionsAndDeveloperTaps() throws Exception {
        Host host = new Host();
        // Last sync is set one hour back, in epoch seconds. The header must show that day,
        // formatted from seconds × 1000 milliseconds.
        long synced = System.currentTimeMillis() / 1000 - 3600;
        host.server.account(StandInServer.DEMO_EMAIL).user.put("last_synced", synced);
        logIn(host);
        host.step("drawer");
        String header = host.text("last_sync_textview");
        assertTrue(header, header.startsWith("Last sync") && header.contains(DateUtil.formatMonthDayYear(new Date(synced * 1000))));
        host.step("item:nav_left_drawer=3");
        assertEquals("Habits", host.visibleTexts().get(0));
        host.step("back");
        assertEquals("Dashboard", host.visibleTexts().get(0));
        // Developer mode (a preference nothing in the app sets): five taps on the device screen's connection row
        // open the connection history.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putBoolean("developer_mode_enabled", true).commit();
        host.step("item:nav_left_drawer=6");
        for (int i = 0; i < 5; i++) {
            host.step("click:Connection");
        }
        assertEquals(ConnectionHistoryActivity.class, host.current().getClass());
        host.close();
    }

    @Test
    public void syncProgressBarFollowsTheWatchSyncAndServerProcessing() throws Exception {
        Host host = new Host();
        StandInWatch watch = logIn(host);
        ProgressBar bar = (ProgressBar) host.find("sync_status_progress_bar");
        // A one-element array lets the await lambda keep the highest progress it sees, because a
        // local captured by a lambda must be effectively final.
        int[] most = {0};
        watch.requestUpload();
        // A hidden bar counts as 0. The peak is kept so that the check still passes if the bar has
        // already cleared when the assertion runs.
        host.await(() -> (most[0] = Math.max(most[0], bar.isShown() ? bar.getProgress() : 0)) > 80);
        assertTrue("progress " + most[0], most[0] > 80);
        // The server processes the upload; the dashboard polls its jobs, reloads and clears the bar.
        host.await(() -> !bar.isShown());
        // Exactly one upload reached the server, and the dashboard's job poll appears in the
        // request log.
        assertEquals(1, host.server.uploads().size());
        assertTrue(host.server.requests().contains("GET /api/jobs"));
        assertEquals(DateUtil.formatMonthDay(new Date()).toUpperCase(), host.text("dashboard_date"));
        host.close();
    }
}
