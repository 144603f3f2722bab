package com.torbetec.android.basis.peak.fragments;

import android.support.v7.app.AlertDialog;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.data.ui.MetricsSummary;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background fetch of the dashboard data. It runs on the executor and posts its results to the
 * handler.
 */
final class DashboardFragment$7
        implements Runnable
{

    final DashboardFragment fragment;
    private boolean refreshRequested;


    DashboardFragment$7(DashboardFragment dashboardfragment, boolean flag) {
        fragment = dashboardfragment;
        refreshRequested = flag;

    }

    @Override
    public void run() {
        try {
            // A refresh counts as the final FETCH phase. Setting it to 1 schedules the bar reset.
            if (refreshRequested) {
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DashboardFragment.setSyncProgress(fragment, 1.0f, DashboardFragment.SyncPhase.FETCH);
                    }
                });
            }

            Date currentDateTime = fragment.currentDateProvider.get();

            // All requests start first, and the get() calls below then wait on them, so the
            // requests overlap instead of running one after another.
            Promise<WebUserInfo> userInfoPromise = fragment.userService.getUserInfo();
            Promise<MetricsSummary> daySummaryPromise = fragment.summaryService.getSummary(currentDateTime);
            Promise<List<com.torbetec.android.basis.peak.data.ui.Habit>> dayHabitsPromise = fragment.habitService.getHabitsFrom(currentDateTime);
            Promise<List<Habit>> previousDayHabitsPromise = fragment.habitService.getHabitsFrom(new DateTime(currentDateTime).minusDays(1).toDate());
            Promise<HabitPointsStatus> habitPointStatusPromise = fragment.statusService.getStatus();

            final WebUserInfo userInfo = userInfoPromise.get();

            try
            {
                JSONObject properties = new JSONObject();
                properties.put("Screen", "Dashboard");

                // last_synced is in seconds. The difference is converted to whole minutes.
                properties.put("MinutesSinceLastSync", (new Date().getTime()/1000 - userInfo.last_synced)/60);
                Global.INSTANCE.mixPanel.track("ViewScreen", properties);
            }
            catch (JSONException e)
            {
                Log.error("DashboardFragment", null, e);
            }

            MetricsSummary summary = daySummaryPromise.get();
            final List<Habit> dayHabits = dayHabitsPromise.get();
            final List<Habit> previousDayHabits = previousDayHabitsPromise.get();
            final HabitPointsStatus status = habitPointStatusPromise.get();

            // Merge order matters: the sleep habits from the previous day come first.
            final List<Habit> displayedHabits = mergeHabits(dayHabits, previousDayHabits);

            fragment.handler.post(new DashboardFragment$7$2(this, dayHabits, summary, displayedHabits, status, userInfo));
        }
        catch (InterruptedException interruptedexception) {
            // the task was cancelled
        }
        catch (Exception e) {
            Log.error("DashboardFragment", "Failed to fetch data", e);
            fragment.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The error dialog needs an attached activity.
                    if (fragment.isAdded()) {
                        LoadingUtil.hideLoading(fragment.loadingView);
                        AlertDialog.Builder detailsDialog = new AlertDialog.Builder(fragment.getActivity());
                        detailsDialog
                                .setTitle(R.string.loading_title_failed)
                                .setMessage(R.string.loading_details_failed);

                        AlertDialog alertDialog = detailsDialog.create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                }
            });
        }

    }

    /**
     * Keeps the active habits. Sleep-type habits from the previous day take precedence over those
     * of the same type from today, and all other habits come from today.
     */
    private List<Habit> mergeHabits(List<com.torbetec.android.basis.peak.data.ui.Habit> dayHabits, List<com.torbetec.android.basis.peak.data.ui.Habit> previousDayHabits) {
        List<Habit> mergedHabits = new ArrayList<>();

        for (Habit habit : previousDayHabits)
        {
            if (!habit.isActive()) continue;

            if (habit.getType() == com.torbetec.android.basis.peak.data.ui.Habit.Type.GET_MORE_SLEEP || habit.getType() == Habit.Type.CONSISTENT_BEDTIME) {
                // Iterates over a copy, because the loop writes back into the habit's own day map.
                HashMap<Integer, Habit.Day> wrappedDays = new HashMap<>(habit.getDays());
                for (Map.Entry<Integer, Habit.Day> day : wrappedDays.entrySet())
                {
                    // Moves each day key forward by one with wraparound: 1 becomes 2, and 7
                    // becomes 1. The entries are written into the habit's own map, so existing
                    // keys are overwritten.
                    int newDayOfWeek = (day.getKey() % 7) + 1;
                    habit.getDays().put(newDayOfWeek, day.getValue());
                }

                mergedHabits.add(habit);
            }
        }

        for (Habit habit1 : dayHabits)
        {
            if (!habit1.isActive()) continue;
            if (habit1.getType() == Habit.Type.GET_MORE_SLEEP || habit1.getType() == Habit.Type.CONSISTENT_BEDTIME) {
                boolean found = false;
                for (Habit habit2 : mergedHabits)
                {
                    // Only one habit of each sleep type is kept.
                    if (habit2.getType().equals(habit1.getType()))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    mergedHabits.add(habit1);
                }
            }
            else
            {
                mergedHabits.add(habit1);
            }
        }

        return mergedHabits;
    }
}
