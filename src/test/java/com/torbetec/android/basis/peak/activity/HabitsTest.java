package com.torbetec.android.basis.peak.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.fragments.DashboardTest;
import com.torbetec.android.host.Host;
import com.torbetec.android.server.StandInServer;
import com.torbetec.android.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

/** A tall phone, so that a week of five habits fits on the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HabitsTest {

    @Before
    public void forgetEarlierWatch() throws Exception {
        Host.forgetEarlierWatch();
    }

    @After
    public void stopSyncService() {
        Host.stopSyncService();
    }

    /** Plays the steps, each time waiting for what the screen loads, and for a saved or paused habit to be back home. */
    private static void play(Host host, String steps) throws Exception {
        host.play(steps, step -> !(host.current() instanceof HabitDetailActivity && step.startsWith("menu:"))
                && loaded(host.current()));
    }

    private static boolean loaded(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.habits_list_view);
        View loading = activity.findViewById(R.id.loading_progress_layout);
        return (list == null || list.getAdapter() != null) && (loading == null || loading.getVisibility() != View.VISIBLE);
    }

    private static StandInServer.Habit habit(Host host, String template) {
        return host.server.account(StandInServer.DEMO_EMAIL).habits.get(template);
    }

    @Test
    public void weekArrowsPointsAndUnlockProgress() throws Exception {
        Host host = new Host();
        // Joined two weeks ago, so the week before this one can be shown.
        long joined = LocalDate.now().minusDays(14).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        host.server.account(StandInServer.DEMO_EMAIL).user.with("profile").put("joined", joined);
        DashboardTest.logIn(host);
        play(host, "item:nav_left_drawer=3");
        assertTrue(host.visibleTexts().toString(),
                host.visibleTexts().containsAll(Arrays.asList("Habits", "240 pts", "Add habit", "Step It Up", "Get More Sleep")));
        ProgressBar unlock = (ProgressBar) host.find("unlock_progress_bar");
        assertEquals(unlock.getMax(), unlock.getProgress());
        String thisWeek = host.text("habit_date");
        assertEquals(View.INVISIBLE, host.find("next_week_button").getVisibility());

        // The arrows work once the user's join date is known.
        host.await(() -> host.find("previous_week_button").hasOnClickListeners());
        play(host, "click:previous_week_button");
        String lastWeek = "GET /api/habits/week?date=" + LocalDate.now().minusDays(7);
        host.await(() -> host.server.requests().contains(lastWeek) && !thisWeek.equals(host.text("habit_date")));
        assertTrue(host.server.requests().contains(lastWeek));
        assertNotEquals(thisWeek, host.text("habit_date"));
        assertEquals(View.VISIBLE, host.find("next_week_button").getVisibility());
        play(host, "click:next_week_button");
        host.await(() -> thisWeek.equals(host.text("habit_date")));
        assertEquals(thisWeek, host.text("habit_date"));
        assertEquals(View.INVISIBLE, host.find("next_week_button").getVisibility());
        host.close();
    }

    @Test
    public void addHabitsUntilTheNextIsLocked() throws Exception {
        Host host = new Host();
        DashboardTest.logIn(host);
        // Run Club (5th in the list of habits not taken up), its goal one step up from 20 minutes.
        play(host, "item:nav_left_drawer=3;click:Add habit;item:habits_list_view=5;click:goal_plus;menu:3");
        assertEquals("25", habit(host, "run").goal.toString());
        assertTrue(host.visibleTexts().contains("Run Club"));
        // A fifth habit costs 250 points, more than the user's 240: the next one is locked.
        play(host, "click:Add habit;item:habits_list_view=5;menu:3");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Let's Ride"));
        assertEquals("Next habit", host.text("lock_label"));
        ProgressBar unlock = (ProgressBar) host.find("unlock_progress_bar");
        assertEquals(250, unlock.getMax());
        assertEquals(240, unlock.getProgress());
        // The list's "browse habits" row, below the fold, opens the locked habits.
        play(host, "open:" + AddHabitActivity.class.getName());
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Locked habits", "Wear It")));
        assertFalse(host.visibleTexts().contains("Run Club"));
        host.close();
    }

    @Test
    public void editGoalPauseAndTakeUpAgain() throws Exception {
        Host host = new Host();
        DashboardTest.logIn(host);
        play(host, "item:nav_left_drawer=3;click:Step It Up;click:goal_plus");
        // The new goal is pending until next week; the server keeps both.
        assertEquals("8500", habit(host, "steps_per_day").nextGoal.toString());
        assertEquals("8000", habit(host, "steps_per_day").goal.toString());
        // After a reload of the week, the habit opens with the pending goal.
        play(host, "back;menu:current_week;click:Step It Up");
        assertEquals("8,500", host.text("habit_goal_text"));
        assertTrue(host.text("goal_edit_indicator").startsWith("Your new goal starts on"));

        play(host, "menu:4");
        assertTrue(habit(host, "steps_per_day").paused);
        assertFalse(host.visibleTexts().contains("Step It Up"));
        // A paused habit is locked until taken up again from the habits to add.
        play(host, "open:" + AddHabitActivity.class.getName() + ";item:habits_list_view=1");
        assertTrue(host.visibleTexts().contains("Paused habit"));
        play(host, "back;back;click:Add habit;item:habits_list_view=1");
        assertFalse(habit(host, "steps_per_day").paused);
        assertTrue(host.visibleTexts().contains("Step It Up"));
        host.close();
    }

    @Test
    public void sitterNudgeSwitchPushesRulesToTheWatch() throws Exception {
        Host host = new Host();
        StandInWatch watch = DashboardTest.logIn(host);
        // Don't Be a Sitter (9th of the habits to add), taken up with the nudge on.
        play(host, "item:nav_left_drawer=3;click:Add habit;item:habits_list_view=8");
        assertTrue(host.find("nudge_switch").isEnabled());
        play(host, "click:nudge_switch;menu:3");
        host.await(() -> !watch.getNudgeTimeouts().isEmpty());
        assertEquals(Collections.singletonList(60), watch.getNudgeTimeouts());
        assertEquals(60, Global.INSTANCE.persistent.getDontBeASitterNudgeEnabled());
        // Switched off on the habit: the watch's rules are cleared.
        play(host, "click:Don't Be a Sitter");
        CompoundButton nudge = (CompoundButton) host.find("nudge_switch");
        assertTrue(nudge.isChecked());
        host.step("click:nudge_switch");
        host.await(() -> watch.getNudgeTimeouts().isEmpty());
        assertTrue(watch.getNudgeTimeouts().isEmpty());
        assertEquals(0, Global.INSTANCE.persistent.getDontBeASitterNudgeEnabled());
        assertFalse(nudge.isChecked());
        host.close();
    }
}
