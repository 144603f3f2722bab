/*
 * Shows the "don't be a sitter" habit's progress label as the goal duration itself, instead of the
 * remaining time its parent shows.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.HabitUtil;

import java.util.Date;

public class DontBeASitterHabitPresenter extends DurationGoalHabitPresenter {

  public DontBeASitterHabitPresenter(Habit habit) {
    super(habit);
  }

  /**
   * The goal is truncated to whole minutes before formatting. If the formatter returns an empty
   * string, the dash placeholder is used instead.
   */
  @Override protected final String getProgressLabel(Date day, Resources resources) {
    Comparable goalValueDatum = habit.getGoalValue();
    if (goalValueDatum == null) {
      return resources.getString(R.string.missing_data);
    }

    float goalValue = Float.valueOf(goalValueDatum.toString());
    String goal = DateUtil.formatDurationWithResources((int) goalValue, resources);
    if (goal.equals("")) {
      goal = HabitUtil.dashPlaceholder();
    }
    return goal;
  }
}
