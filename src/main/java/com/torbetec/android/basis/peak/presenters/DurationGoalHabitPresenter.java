/*
 * Presents duration habits whose values are minutes. Goal, pending goal and actual values are
 * parsed from strings as floats and turned into hour and minute text. Progress text highlights the
 * numbers in the resulting string. Empty formatted durations fall back to a dash placeholder.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.HabitUtil;

import java.util.Date;

public class DurationGoalHabitPresenter extends HabitPresenter {

  public DurationGoalHabitPresenter(Habit habit) {
    super(habit);
  }

  /**
   * Remaining minutes are the goal minus the actual value, rounded, with a missing actual value
   * treated as 0. For example, goal 150 and actual 25 give 125, which is 2 hours and 5 minutes.
   * When there are no whole hours, the minutes-only string shows the full value, which is negative
   * once the goal is exceeded.
   */
  @Override protected String getProgressLabel(Date day, Resources resources) {
    Comparable goalValue = habit.getGoalValue();
    if (goalValue == null) {
      return resources.getString(R.string.missing_data);
    }

    String actualValue = getActualValue(day);
    if (actualValue == null) {
      actualValue = "0";
    }
    int goal = Math.round(Float.valueOf(goalValue.toString()) - Float.valueOf(actualValue));

    goal = Math.round(Float.valueOf(goal + ""));
    int hours = goal / 60;
    int minutes = goal - hours * 60;

    return hours > 0 ? resources.getString(R.string.duration_hours_and_minutes,
        hours,
        minutes) :
        resources.getString(R.string.duration_minutes, goal);
  }

  @Override public final SpannableString getProgressText(Date day, Resources resources, Context context) {
    String value = getActualValue(day);

    if (value == null) {
      return new SpannableString(resources.getString(R.string.missing_data));
    }

    Float currentValue = Float.valueOf(value);

    // Values under an hour use the small template with minutes rounded down, so 45.7 shows as 45.
    if (Math.floor(currentValue / 60f) == 0) {
      int minutes = (int) (Math.floor(currentValue));
      return HabitUtil.highlightSpans(String.format(resources.getString(
          R.string.duration_goal_progress_number_small), minutes)
          , new String[]{ String.valueOf(minutes) }, context);
    }

    // For example, 135.5 becomes 2 hours and 15 minutes, because the cast truncates the remainder.
    // Both numbers are passed for highlighting.
    int hours = (int) (Math.floor(currentValue / 60));
    int minutes = (int) (currentValue % 60);

    return HabitUtil.highlightSpans(String.format(resources.getString(
        R.string.duration_goal_progress_number_large), hours, minutes)
        , new String[]{ String.valueOf(hours), String.valueOf(minutes) }, context);
  }

  @Override protected final String getGoalValueText(Context context) {
    return formatDuration(habit.getGoalValue(), context);
  }

  @Override public final String getPendingGoalText(Context context) {
    return formatDuration(habit.getPendingGoalValue(), context);
  }

  /**
   * The float value is truncated to whole minutes before formatting. A null value gives the
   * missing-data text.
   */
  private static String formatDuration(final Comparable value, Context context) {
    if (value == null) {
      return Global.INSTANCE.appContext().getString(R.string.missing_data);
    }

    String goal = DateUtil.formatDurationWithResources(Float.valueOf(value.toString()).intValue(),
        context.getResources());
    if (goal.equals("")) {
      goal = HabitUtil.dashPlaceholder();
    }
    return goal;
  }
}
