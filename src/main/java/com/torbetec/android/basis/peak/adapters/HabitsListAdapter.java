/*
 * Feeds a list view with one row per habit plus a trailing row that invites the user to unlock or
 * add habits. Habit rows are filled at once from a presenter built for each habit and the
 * adapter's fixed date, and each row holds a weekday progress adapter. The trailing row is filled
 * later: its status is fetched from the status service and applied to the cell through the
 * handler, together with a one-time tutorial banner backed by a persistent flag. The adapter
 * starts with an empty list, and callers fill the list returned by getHabits.
 */
package com.torbetec.android.basis.peak.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.AddHabitActivity;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.HabitItemCell;
import com.torbetec.android.basis.peak.view.NextHabitCell;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HabitsListAdapter extends BaseAdapter {

    private static final String TAG = HabitsListAdapter.class.getName();

    final Resources resources;

    private final HabitPresenterFactory presenterFactory;
    private final StatusService statusService;
    /**
     * Day against which every presenter's status, progress and result, and every weekday adapter,
     * are evaluated.
     */
    private final Date date;
    private final LayoutInflater inflater;
    final Handler handler;
    final Context context;

    /**
     * Remembers whether the habit tutorial was dismissed, under the key notify_tutorial_habit.
     */
    PersistentWrapper persistentWrapper;
    private final List<Habit> habits;

    public HabitsListAdapter(final Handler handler, final Context context,
            final StatusService statusService, final Date date,
            final HabitPresenterFactory presenterFactory, final PersistentWrapper pWrapper)
    {
        this.handler = handler;
        this.context = context;
        this.statusService = statusService;
        this.date = date;
        this.presenterFactory = presenterFactory;
        // Resources and the inflater are taken from the context once here and reused for every
        // row.
        this.resources = context.getResources();
        this.inflater = LayoutInflater.from(context);
        this.habits = new ArrayList<Habit>();
        this.persistentWrapper = pWrapper;
    }

    @Override
    public int getCount() {
        // One extra position beyond the habits holds the trailing cell. With 3 habits the count is
        // 4 and position 3 is that cell, so an empty list still shows it.
        return habits.size() + 1;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes to it change what getCount and
     * getView see.
     */
    public final List<Habit> getHabits() {
        return habits;
    }

    @Override
    public Object getItem(final int position) {
        // Null for the trailing position, which has no habit.
        return getHabit(position);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from handing a habit cell to the trailing row or the
        // reverse; habits are type 0 and the trailing row is type 1.
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        return isNextHabitPosition(position) ? 1 : 0;
    }

    private Habit getHabit(final int position) {
        return !isNextHabitPosition(position) ? habits.get(position) : null;
    }

    private boolean isNextHabitPosition(final int position) {
        // The trailing row is the position just past the last habit, so it moves as habits are
        // added.
        return position == habits.size();
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, not stable per habit.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View newView;
        // Trailing row: reuse a recycled NextHabitCell when one is offered, otherwise inflate one
        // and bind its views.
        if (isNextHabitPosition(position)) {
            final NextHabitCell cell;
            if (convertView != null && convertView instanceof NextHabitCell) {
                newView = convertView;
            } else {
                newView = inflater.inflate(R.layout.habit_next_habit, parent, false);
                ButterKnife.inject(newView);
            }
            cell = (NextHabitCell) newView;
            // The cell is returned at once and filled only when the status arrives; the view
            // changes are posted through the handler rather than made inside the callback.
            statusService.getStatus().then(new Transformer<HabitPointsStatus, Void>() {
                @Override
                public Void transform(final HabitPointsStatus status) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback chosen by the status fills the cell and returns whether
                            // more habits can be added; only habitsAvailable returns true, and the
                            // browse button later passes that value to AddHabitActivity.
                            final boolean isMoreHabits = status.enumerate(
                                    new HabitPointsStatus.StateEnumeration<Boolean>() {
                                        @Override
                                        public Boolean needsPoints(final int pointsRemaining,
                                                final int pointsTotal)
                                        {
                                            cell.habitTitle.setText(R.string.habit_unavailable_title);
                                            // Diamond fill is the share of points still missing,
                                            // as a whole percent: 30 remaining with a 70 total
                                            // gives 30 * 100 / (70 + 30) = 30.
                                            cell.habitDiamond.updateDiamond(null, pointsRemaining * 100
                                                    / (pointsTotal + pointsRemaining), Habit.Result.IN_PROGRESS);
                                            // The remaining-points text is formatted with the
                                            // total and the plural of points chosen for that
                                            // total, then parsed as HTML.
                                            cell.habitRemaining.setText(
                                                    Html.fromHtml(String.format(
                                                            context.getResources().getString(R.string.habit_remaining),
                                                            pointsTotal,
                                                            resources.getQuantityString(R.plurals.points, pointsTotal)
                                                    )));
                                            cell.habitDiamondImage.setImageDrawable(
                                                    resources.getDrawable(R.drawable.lrg_badge_habit_unavailable));
                                            cell.browseButton.setText(R.string.habit_browse_habits);
                                            cell.browseButton.setBackgroundColor(resources.getColor(R.color.dark_grey));
                                            cell.browseButton.setVisibility(View.VISIBLE);
                                            return false;
                                        }

                                        @Override
                                        public Boolean habitsAvailable(final int pointsTotal) {
                                            cell.habitTitle.setText(R.string.habit_available_title);
                                            cell.habitDiamond.updateDiamond(null, 0, Habit.Result.WIN);
                                            cell.habitRemaining.setText(R.string.habit_win);
                                            cell.habitDiamondImage.setImageDrawable(
                                                    resources.getDrawable(R.drawable.lrg_badge_habit_available));
                                            cell.browseButton.setText(R.string.habit_add_new_habits);
                                            cell.browseButton.setBackgroundColor(resources.getColor(R.color.basis_red));
                                            cell.browseButton.setVisibility(View.VISIBLE);
                                            return true;
                                        }

                                        @Override
                                        public Boolean allHabitsUnlocked(final int pointsTotal) {
                                            cell.habitTitle.setText(R.string.habit_all_unlocked_title);
                                            cell.habitDiamond.updateDiamond(null, 0, Habit.Result.WIN);
                                            cell.habitRemaining.setText(R.string.habit_win);
                                            cell.habitDiamondImage.setImageDrawable(
                                                    resources.getDrawable(R.drawable.lrg_badge_habit_available));
                                            // Nothing is left to unlock, so the browse button is
                                            // hidden.
                                            cell.browseButton.setVisibility(View.GONE);
                                            return false;
                                        }
                                    });
                            // The tutorial banner shows until it is dismissed; dismissing stores
                            // the flag so that later binds skip it.
                            if (!persistentWrapper.containsPersistentKey("notify_tutorial_habit")) {
                                cell.habitTutorial.setVisibility(View.VISIBLE);
                                cell.habitTutorialTitle
                                        .setTypeface(cell.habitTutorialTitle.getTypeface(), Typeface.BOLD);
                                cell.habitTutorialDismissButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        persistentWrapper.setPersistentFlag("notify_tutorial_habit", true);
                                        cell.habitTutorial.setVisibility(View.GONE);
                                    }
                                });
                            }

                            cell.browseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Intent intent = AddHabitActivity.newIntent(context, isMoreHabits);
                                    // Starting an activity from a context that is not an Activity
                                    // requires a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                        }
                    });
                    // The transformer's own result is not used, so it returns null.
                    return null;
                }
            }, null);
        } else {
            final Habit habit = getHabit(position);
            final HabitItemCell cell;
            // A reused habit cell already has a weekday adapter, which is only pointed at the new
            // habit; a new cell gets its own adapter built for this habit and date.
            if (convertView != null && convertView instanceof HabitItemCell) {
                cell = (HabitItemCell) convertView;
                ((HabitWeekdayProgressAdapter) cell.daysOfTheWeek.getAdapter()).setHabit(habit);
            } else {
                cell = (HabitItemCell) inflater.inflate(R.layout.habit_item, parent, false);
                ButterKnife.inject(cell);
                cell.setContext(context);
                cell.daysOfTheWeek.setAdapter(
                        new HabitWeekdayProgressAdapter(inflater, habit, resources, date));
            }
            // A fresh presenter per bind supplies every text, the progress, the result and the
            // badge.
            final HabitPresenter presenter = presenterFactory.createPresenter(habit);
            cell.setPosition(position);
            cell.setHabit(habit);
            cell.setPresenter(presenter);
            cell.habitGoal.setText(presenter.getGoalText(resources, context));
            cell.habitQuota.setText(presenter.getQuotaText(resources, context));
            cell.habitTitle.setText(presenter.getName(resources));
            cell.habitRemaining.setText(presenter.getStatusMessage(date, resources));
            // The progress fraction becomes a truncated percent: 0.456 gives 45.
            int progressPercent = (int) (presenter.getProgress(date) * 100.0f);
            cell.habitDiamond.updateDiamond(null, progressPercent, presenter.getResult(date));
            cell.setImageResource(presenter.getBadgeResId());
            newView = cell;
        }
        return newView;
    }
}
