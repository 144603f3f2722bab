package com.torbetec.android.basis.peak.fragments;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders habits by their result for the given date. Habits that are in progress are ordered by
 * higher progress percent first.
 */
final class DashboardFragment$9 implements Comparator
{
    private DashboardFragment fragment;
    private Date date;

    DashboardFragment$9(DashboardFragment dashboardFragment, Date currentDate) {
        fragment = dashboardFragment;
        date = currentDate;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Habit h1 = (Habit)o1;
        Habit h2 = (Habit)o2;

        // A new presenter is made for each comparison, so the cost grows with the number of
        // comparisons in the sort.
        HabitPresenter p1 = fragment.habitPresenterFactory.createPresenter(h1);
        HabitPresenter p2 = fragment.habitPresenterFactory.createPresenter(h2);

        int primaryCmpResult = p1.getResult(date).compareTo(p2.getResult(date));
        if (primaryCmpResult == 0 && p1.getResult(date).equals(Habit.Result.IN_PROGRESS)) {
            // Subtracting percents gives a descending order. This holds for percent values, which
            // are small integers.
            return (p2.getProgressPercent(date) - p1.getProgressPercent(date));
        }

        return primaryCmpResult;
    }
}
