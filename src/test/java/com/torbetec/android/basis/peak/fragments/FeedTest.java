/*
 * Tests the activity feed for a user whose watch was paired before. It covers paging back to the
 * join date, the hint order, exercise detail, manual workouts (added, edited, dated, deleted and
 * restored), distance display, and workout sync with the server. feed builds each host: it stores
 * the paired address, logs in, plays the caller's steps, opens drawer item 4 and waits for more
 * than ten rows. The helpers read the plain ListView inside the sticky-header list and the Workout
 * rows in the app's Realm, and the tests compare these with the visible texts and the server's
 * account. The sync service is stopped after each test.
 */
package com.torbetec.android.basis.peak.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.activity.FeedRecycleBinActivity;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.WorkoutType;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.host.Host;
import com.torbetec.android.server.StandInServer;
import com.torbetec.android.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @After
    public void stopSyncService() {
        Host.stopSyncService();
    }

    /**
     * Logs the seeded user in on a phone that paired its watch before, plays the steps (";"-separated, before the
     * feed opens: e.g. the labs switch of manual workouts) and opens the feed from the drawer, loaded.
     */
    public static Host feed(String steps) throws Exception {
        Host host = new Host();
        Global.INSTANCE.persistent.setPairedDeviceAddress(StandInWatch.startPaired().getAddress());
        host.logIn("com.torbetec.android.basis.peak.activity.LoginActivity");
        // With empty steps, the played string is "wait:1000;;item:nav_left_drawer=4".
        host.play("wait:1000;" + steps + ";item:nav_left_drawer=4");
        // More than ten rows means the first batch has loaded.
        host.await(() -> list(host).getCount() > 10);
        return host;
    }

    static ListView list(Host host) {
        // The tests index rows and child views on this wrapped list directly.
        return ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) host.find("feed_listview")).getWrappedList();
    }

    /** The list position of the first exercise (not a sleep) on the feed. */
    public static int firstExercise(Host host) {
        ListView list = list(host);
        // The loop has no bound. Precondition: the feed holds an exercise, and every row before it
        // is a ChartableActivityFeedItem. Sleeps give null from applyExercise(null) and are passed
        // over.
        for (int i = 0; ; i++) {
            if (((ChartableActivityFeedItem) list.getItemAtPosition(i)).applyExercise(null) != null) {
                return i;
            }
        }
    }

    static List<Workout> workouts(Host host) {
        // There is no filter, so soft-deleted workouts are returned as well; the recycle-bin test
        // relies on this.
        return PlaygroundManager.getRealm(host.app()).where(Workout.class).findAll();
    }

    @Test
    public void feedShowsDaysBackToTheJoinDateAsItScrolls() throws Exception {
        Host host = feed("");
        assertTrue(host.visibleTexts().contains("Today"));
        // Each batch is 28 days; scrolling near the end loads the next, which stops at the join date.
        for (int i = 0; i < 30 && !host.visibleTexts().contains("No more activities"); i++) {
            host.step("swipe:feed_listview=up");
        }
        // The join time is stored in seconds under profile.joined. Multiplied by 1000 it becomes a
        // Date, and its formatted day must be among the visible texts, along with a sleep row.
        Date joined = new Date(host.server.account(StandInServer.DEMO_EMAIL).user.path("profile").path("joined").asLong() * 1000);
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.contains(DateUtil.formatWeekdayMonthDay(joined)) && texts.contains("Sleep"));
        assertTrue(texts.contains("No more activities"));
        host.close();
    }

    @Test
    public void hintsShowTheAddButtonThenTheLongPress() throws Exception {
        // These steps open drawer item 7, turn on the manual-workout feature switch and go back,
        // so the add-workout hint is the first one shown.
        Host host = feed("item:nav_left_drawer=7;click:manual_workout_item/feature_switch;back");
        // The counters record how often each hint was shown. The add-button hint has shown once
        // and the long-press hint not yet. "Got it" moves on to the long-press hint, which has its
        // own "Got it".
        assertEquals(1, shown("ACTIVITY_FEED_ADD_WORKOUT_FAB"));
        assertEquals(0, shown("ACTIVITY_FEED_LONG_PRESS_CAB"));
        host.step("click:Got it");
        assertEquals(1, shown("ACTIVITY_FEED_LONG_PRESS_CAB"));
        assertTrue(host.visibleTexts().contains("Got it"));
        host.close();
    }

    /** How often the hint was shown. */
    private static int shown(String hint) {
        // Counts are kept in persistent storage, keyed by the ShowcaseUtil class and the hint
        // name.
        return Global.INSTANCE.persistent.getCounter(com.torbetec.android.basis.peak.util.ShowcaseUtil.class, hint);
    }

    @Test
    public void tappingAnExerciseShowsItsDetail() throws Exception {
        Host host = feed("");
        int position = firstExercise(host);
        // The cell is taken at the raw list position. This matches the row only while the list's
        // first visible row is position 0. Its type text must become the dialog's title.
        String type = ((android.widget.TextView) list(host).getChildAt(position).findViewById(
                com.torbetec.android.basis.peak.R.id.activity_type)).getText().toString();
        host.step("item:feed_listview=" + position);
        assertNotNull(host.dialog());
        List<String> texts = host.visibleTexts();
        assertEquals(type, texts.get(0));
        assertTrue(texts.toString(), texts.contains("avg bpm") && texts.contains("See chart"));
        host.close();
    }

    @Test
    public void manualWorkoutIsAddedThenEdited() throws Exception {
        Host host = feed("item:nav_left_drawer=7;click:manual_workout_item/feature_switch;back");
        host.play("click:Got it;click:add_workout_fab;type:workout_name=Evening yoga;type:workout_duration=45;click:workout_ok");
        assertTrue(host.visibleTexts().contains("Evening yoga"));
        // The id is kept so the test can show that the edit changes this same Workout and does not
        // add another.
        String id = workouts(host).get(0).getId();
        host.play("longclick:Evening yoga;click:Edit workout");
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Edit workout", "Evening yoga", "45")));
        host.play("type:workout_name=Evening stretch;click:workout_ok");
        assertTrue(host.visibleTexts().contains("Evening stretch"));
        assertFalse(host.visibleTexts().contains("Evening yoga"));
        assertEquals(1, workouts(host).size());
        assertEquals(id, workouts(host).get(0).getId());
        host.close();
    }

    @Test
    public void manualWorkoutOnAnEarlierDayTakesThePickedDateAndTime() throws Exception {
        Host host = feed("item:nav_left_drawer=7;click:manual_workout_item/feature_switch;back");
        java.time.LocalDate yesterday = java.time.LocalDate.now().minusDays(1);
        host.play("click:Got it;click:add_workout_fab;type:workout_name=Morning swim;click:workout_date;date:" + yesterday
                + ";click:OK;click:workout_start_time;date:07:30;click:OK;type:workout_duration=40;click:workout_ok");
        Workout workout = workouts(host).get(0);
        java.time.LocalDateTime start = java.time.LocalDateTime.ofInstant(workout.getStartTime().toInstant(), java.time.ZoneId.systemDefault());
        // Seconds and nanos are zeroed because only the picked minute is compared.
        assertEquals(yesterday.atTime(7, 30), start.withSecond(0).withNano(0));
        // The day is the ISO date with its hyphens removed, read as a number.
        assertEquals(Integer.parseInt(yesterday.toString().replace("-", "")), workout.getDay());
        // 40 minutes × 60000 ms = 2,400,000 ms between start and end.
        assertEquals(40 * 60000, workout.getEndTime().getTime() - workout.getStartTime().getTime());
        host.close();
    }

    @Test
    public void swipedWorkoutIsRestoredFromTheRecycleBin() throws Exception {
        Host host = feed("item:nav_left_drawer=7;click:manual_workout_item/feature_switch;back");
        // Both hints (add, then long-press) are dismissed, as they take the touches.
        host.play("click:Got it;click:Got it;click:add_workout_fab;type:workout_name=Evening yoga;click:workout_ok");
        // The swiped card offers an undo until the list moves.
        host.play("swipe:Evening yoga=right");
        assertTrue(host.visibleTexts().contains("Activity deleted. Tap to undo."));
        // Scrolling up and then down moves the list, so the undo offer lapses and the delete stays
        // as the deleted flag on the Workout row.
        host.play("swipe:feed_listview=up;swipe:feed_listview=down");
        assertTrue(workouts(host).get(0).isDeleted());
        // A deleted workout without a name, fetched under the legacy name of an active workout, is named by its type.
        io.realm.Realm realm = PlaygroundManager.getRealm(host.app());
        // The legacy row is written directly in a Realm transaction. It is deleted, an hour old,
        // has the legacy active type and has no name, and the recycle bin must list it as
        // "Active".
        realm.beginTransaction();
        Workout legacy = realm.createObject(Workout.class);
        legacy.setId("workout__legacy");
        legacy.setType(WorkoutType.LEGACY_ACTIVE_API_NAME);
        legacy.setStartTime(new Date(System.currentTimeMillis() - 3600000));
        legacy.setUpdateDate(legacy.getStartTime());
        legacy.setDeleted(true);
        realm.commitTransaction();
        // step returns the resulting activity, which must be the recycle bin opened from the
        // options menu.
        assertTrue(host.step("menu:option_recycle_bin") instanceof FeedRecycleBinActivity);
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Evening yoga", "Active")));
        // Undo restores "Evening yoga": it leaves the bin's list, and its row is no longer marked
        // deleted.
        host.step("click:undo_delete");
        assertFalse(host.visibleTexts().contains("Evening yoga"));
        assertFalse(workouts(host).get(0).isDeleted());
        host.close();
    }

    @Test
    public void distanceShowsOnAWalkAndNotOnABikeRideWithoutOne() throws Exception {
        // Distance tracking turned on with Google Fit, then Google Fit turned off: a walk's distance is estimated from
        // its steps, a bike ride has none.
        Host host = feed("item:nav_left_drawer=8;click:settings_google_fit_switch;wait:500;item:nav_left_drawer=7;"
                + "click:distance_item/feature_switch;back;item:nav_left_drawer=8;click:settings_google_fit_switch;wait:300");
        ListView list = list(host);
        int bike = 0;
        // Finds the first biking exercise; rows without an exercise are passed over.
        while (((ChartableActivityFeedItem) list.getItemAtPosition(bike)).applyExercise(null) == null
                || ((ChartableActivityFeedItem) list.getItemAtPosition(bike)).applyExercise(null).getType() != ExerciseType.BIKING) {
            bike++;
        }
        list.setSelection(bike);
        host.play("wait:300");
        // At least one visible text must be a distance such as " - 1.25 miles".
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().stream().anyMatch(text -> text.matches(" - [0-9.]+ miles")));
        // getChildAt counts from the first visible row, so the ride's cell is at bike minus
        // getFirstVisiblePosition().
        View cell = list.getChildAt(bike - list.getFirstVisiblePosition());
        assertEquals(View.GONE, cell.findViewById(com.torbetec.android.basis.peak.R.id.activity_distance).getVisibility());
        host.close();
    }

    @Test
    public void syncAdapterSendsAndFetchesWorkouts() throws Exception {
        Host host = feed("item:nav_left_drawer=7;click:manual_workout_item/feature_switch;back");
        host.play("click:Got it;click:add_workout_fab;type:workout_name=Evening yoga;click:workout_ok");
        // A workout that the user's other phone stored on the server.
        // It starts just after the latest item shown, this phone's new workout too, as the feed drops an item that overlaps the one before it.
        java.util.Calendar start = java.util.Calendar.getInstance();
        // Starts a day back, then moves to one second past the end of each shown item. The
        // server's workout therefore begins after all of them, including this phone's new one.
        start.add(java.util.Calendar.HOUR, -24);
        for (int i = 0; i < list(host).getCount(); i++) {
            if (list(host).getItemAtPosition(i) instanceof ChartableActivityFeedItem) {
                long end = ((ChartableActivityFeedItem) list(host).getItemAtPosition(i)).getEndTime().getTime() + 1000;
                start.setTimeInMillis(Math.max(start.getTimeInMillis(), end));
            }
        }
        // The server-side workout lasts one second from that start, and its serverUpdateDate is
        // now.
        ObjectNode other = new com.fasterxml.jackson.databind.ObjectMapper().createObjectNode().put("id", "workout__other")
                .put("name", "Lunch swim").put("type", "swim").put("day", DateUtil.toIntDate(start))
                .put("startTime", start.getTimeInMillis()).put("endTime", start.getTimeInMillis() + 1000)
                .put("startTimeZone", "UTC").put("endTimeZone", "UTC").put("createDate", start.getTimeInMillis())
                .put("updateDate", start.getTimeInMillis()).put("serverUpdateDate", System.currentTimeMillis());
        host.server.account(StandInServer.DEMO_EMAIL).workouts.put("workout__other", other);
        // Refreshing the feed asks for a sync now, which the sync adapter runs; the next refresh shows what it fetched.
        // The sync fetches the workouts up to now, so it waits until that workout has ended.
        host.play("wait:3000;click:Refresh;click:Refresh");
        host.await(() -> host.visibleTexts().contains("Lunch swim"));
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Lunch swim", "Evening yoga")));
        String sent = PlaygroundManager.getRealm(host.app()).where(Workout.class).equalTo("name", "Evening yoga").findAll().get(0).getId();
        // asBoolean(true) makes a missing deleted flag read as true. The check therefore requires
        // that the local workout reached the server with deleted set to false.
        assertFalse(host.server.account(StandInServer.DEMO_EMAIL).workouts.get(sent).path("deleted").asBoolean(true));
        host.close();
    }
}
