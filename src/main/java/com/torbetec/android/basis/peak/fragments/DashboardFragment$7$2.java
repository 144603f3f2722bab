package com.torbetec.android.basis.peak.fragments;

import android.graphics.Typeface;
import android.view.View;

import com.torbetec.android.basis.peak.adapters.DashboardHabitAdapter;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.data.ui.MetricsSummary;
import com.torbetec.android.basis.peak.presenters.DaySummaryStatisticsPresenter;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Applies the fetched dashboard data to the views. It must run on the handler's UI thread.
 */
final class DashboardFragment$7$2  implements Runnable
{

    private List dayHabits;
    private MetricsSummary summary;
    private List displayedHabits;
    private HabitPointsStatus pointsStatus;
    final WebUserInfo info;
    final DashboardFragment$7 outer;


    DashboardFragment$7$2(DashboardFragment$7 fetchTask, List dayHabits, MetricsSummary summary, List displayedHabits, HabitPointsStatus pointsStatus, WebUserInfo info) {
        outer = fetchTask;
        this.dayHabits = dayHabits;
        this.summary = summary;
        this.displayedHabits = displayedHabits;
        this.pointsStatus = pointsStatus;
        this.info = info;
    }

    @Override
    public void run() {

        PersistentWrapper pw = outer.fragment.persistentWrapper;
        // The tutorial shows only while it has never been dismissed and the day has at most one
        // habit.
        if (!pw.containsPersistentKey("notify_tutorial_dashboard") && dayHabits.size() <= 1) {
            outer.fragment.dashboardHabitTutorial.setVisibility(View.VISIBLE);
            outer.fragment.tutorialTitle.setTypeface(outer.fragment.tutorialTitle.getTypeface(), Typeface.BOLD);
            outer.fragment.tutorialCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersistentWrapper pw = outer.fragment.persistentWrapper;
                    // The flag is stored persistently, so the tutorial never shows again once it
                    // is closed.
                    pw.setPersistentFlag("notify_tutorial_dashboard", true);
                    outer.fragment.dashboardHabitTutorial.setVisibility(View.GONE);
                }
            });
        }

        LoadingUtil.hideLoading(outer.fragment.loadingView);

        DaySummaryStatisticsPresenter daySummaryStatisticsPresenter
                = new DaySummaryStatisticsPresenter(
                summary.getValue(), summary.getPrimaryCount(), summary.getSecondaryCount());
        outer.fragment.heartrateSummary.setText(daySummaryStatisticsPresenter.getValueHtml());
        outer.fragment.stepsSummary.setText(daySummaryStatisticsPresenter.getPrimaryText());
        outer.fragment.caloriesSummary.setText(daySummaryStatisticsPresenter.getSecondaryText());

        Date currentDate = outer.fragment.currentDateProvider.get();
        // Sorts the habits using the current date, before the collect card is added, so that card
        // always comes last.
        Collections.sort(displayedHabits, new DashboardFragment$9(outer.fragment, currentDate));
        if (!pointsStatus.getState().equals(HabitPointsStatus.State.ALL_HABITS_UNLOCKED)) {
            // This placeholder card shows the points status while some habits are still locked.
            Habit collectHabit = new Habit(null, false, true, true, "", null, 0, null, null);
            collectHabit.setHabitPointStatus(pointsStatus);
            displayedHabits.add(collectHabit);
        }

        // The adapter is created once and then reused with new data on later loads.
        if (outer.fragment.habitAdapter == null) {
            outer.fragment.habitAdapter = new DashboardHabitAdapter(outer.fragment.getActivity(), displayedHabits);
            outer.fragment.habitPager.setAdapter(outer.fragment.habitAdapter);
        }
        else {
            outer.fragment.habitAdapter.replaceHabits(displayedHabits);
            outer.fragment.habitAdapter.notifyDataSetChanged();
        }

        // load highlights and bind to highlight adapter
        outer.fragment.highlightPromise
                = outer.fragment.highlightService.getHighlight(outer.fragment.currentDateProvider.get());

        outer.fragment.highlightPromise
                .then(new DashboardFragment$7$2$2(this),
                new Action<Exception>() {
                    @Override
                    public void perform(Exception value) {
                        // highlight load failures are ignored
                    }
                });
    }


}
