/*
 * Builds the progress line for a calories-burn count habit, reusing the count presenter's number
 * formatting but filling a calories-specific template, and falls back to the missing-data text
 * when the day has no actual value.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.HabitUtil;

import java.util.Date;

public class CaloriesGoalHabitPresenter extends CountGoalHabitPresenter {

  public CaloriesGoalHabitPresenter(Habit habit) {
    super(habit);
  }

  @Override public final SpannableString getProgressText(Date day, Resources resources, Context context) {
    String value = getActualValue(day);

    if (value == null) {
      return new SpannableString(resources.getString(R.string.missing_data));
    }

    String formattedValue = formatNumber(value);

    // The formatted number is passed as the span to highlight, so it must be the same text that
    // String.format put into the template.
    return HabitUtil.highlightSpans(String.format(
        resources.getString(R.string.burn_more_calories_goal_progress_number), formattedValue
    ), new String[]{ formattedValue }, context);
  }
}
