/*
 * Shows habits that are still locked, one row each, with the name, goal, quota and badge taken
 * from a presenter built for that habit. Recycled LockedHabitItemCell views are reused; any other
 * view is replaced by a freshly inflated locked-habit row. The habit list passed in is stored as
 * given, so the rows follow that same list.
 */
package com.torbetec.android.basis.peak.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;
import com.torbetec.android.basis.peak.view.LockedHabitItemCell;

import java.util.List;

public class LockedHabitAdapter extends BaseAdapter {
    private final Resources resources;
    private final HabitPresenterFactory presenterFactory;
    private final LayoutInflater inflater;
    private final List<Habit> habits;

    private final Context context;

    public LockedHabitAdapter(final Resources resources, final LayoutInflater inflater,
            final HabitPresenterFactory presenterFactory, final List<Habit> habits, final Context context)
    {
        this.resources = resources;
        this.inflater = inflater;
        this.presenterFactory = presenterFactory;
        this.habits = habits;
        this.context = context;
    }

    @Override
    public int getCount() {
        // One row per habit, with no extra trailing row.
        return habits.size();
    }

    @Override
    public Object getItem(final int i) {
        return getHabit(i);
    }

    private Habit getHabit(final int i) {
        return habits.get(i);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View newView;
        // Reuse a recycled locked cell; otherwise inflate one and bind its views.
        if (convertView != null && convertView instanceof LockedHabitItemCell) {
            newView = convertView;
        } else {
            newView = inflater.inflate(R.layout.habit_item_locked, parent, false);
            ButterKnife.inject(newView);
        }
        final Habit habit = getHabit(position);
        LockedHabitItemCell cell = (LockedHabitItemCell) newView;
        final HabitPresenter presenter = presenterFactory.createPresenter(habit);
        cell.habitTitle.setText(presenter.getName(resources));
        cell.habitGoal.setText(presenter.getGoalText(resources, context));
        cell.habitQuota.setText(presenter.getQuotaText(resources, context));
        // Locked rows always show a 0 percent diamond with the win result, whatever the habit's
        // progress.
        cell.habitDiamond.updateDiamond(null, 0, Habit.Result.WIN);
        cell.habitDiamondImage.setImageResource(presenter.getBadgeResId());
        return newView;
    }

}
