/*
 * Formats count-type habits. Goal, pending goal and actual values arrive as Comparable objects or
 * strings. They are parsed as floats and shown as whole numbers using locale number formatting.
 * Subclasses reuse the formatting and may override the progress text.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.HabitUtil;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class CountGoalHabitPresenter extends HabitPresenter {

  public CountGoalHabitPresenter(Habit habit) {
    super(habit);
  }

  /**
   * Remaining count is the goal truncated to an int minus the current value, and a missing actual
   * value counts as 0. For example, goal 10000.7 with actual 2500 gives 7,500. Exceeding the goal
   * gives a negative number, such as -2,000.
   */
  @Override protected final String getProgressLabel(Date day, Resources resources) {
    Comparable goalValueDatum = habit.getGoalValue();
    if (goalValueDatum == null) {
      return resources.getString(R.string.missing_data);
    }

    float goalValue = Float.parseFloat(goalValueDatum.toString());
    String actualValue = getActualValue(day);
    float currentValue = actualValue == null ? 0f : Float.parseFloat(actualValue);

    return NumberFormat.getNumberInstance(Locale.getDefault())
        .format((int) goalValue - currentValue);
  }

  /**
   * The template used here is the time-goal progress string. The only number in it is highlighted.
   */
  @Override public SpannableString getProgressText(Date day, Resources resources, Context context) {
    String value = getActualValue(day);

    if (value == null) {
      return new SpannableString(resources.getString(R.string.missing_data));
    }

    String formattedValue = formatNumber(value);
    String progressText = String.format(resources.getString(R.string.time_goal_progress_number), formattedValue);

    return HabitUtil.highlightSpans(progressText, new String[]{ formattedValue }, context);
  }

  @Override protected final String getGoalValueText(Context context) {
    return formatNumber(habit.getGoalValue());
  }

  @Override public final String getPendingGoalText(Context context) {
    return formatNumber(habit.getPendingGoalValue());
  }

  /**
   * Converts the value with toString, then parses it as a float and truncates it. For example,
   * 1234.9 becomes 1,234 with default-locale grouping. Text that is not numeric makes
   * Float.parseFloat throw.
   */
  private static String formatNumber(final Comparable value) {
    if (value == null) {
      return Global.INSTANCE.appContext().getString(R.string.missing_data);
    }

    String num = value.toString();
    return NumberFormat.getInstance().format((int) Float.parseFloat(num));
  }
}
