/*
 * Maps one habit from a weekly API response to a UI Habit. HabitResultToHabitDayReducer folds its
 * results list into a map that starts as an empty HashMap of Integer to Habit.Day, and any
 * ParseException from that fold escapes transform. Copy and goal limits from the embedded template
 * form a UI HabitTemplate. The habit's settings supply the active flag, quota and current and next
 * goals, and its status supplies quota_met.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v2.HabitSettings;
import com.torbetec.android.basis.peak.data.api.v2.HabitsWeek;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitTemplate;
import com.torbetec.android.basis.peak.util.CheckedTransformer;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.Transformer;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class HabitTransformer implements CheckedTransformer<HabitsWeek.Content.Habit, Habit, ParseException> {

  private final Transformer<String, Habit.Type> habitTypeTransformer;

  @Inject
  public HabitTransformer(final Transformer<String, Habit.Type> habitTypeTransformer) {
    this.habitTypeTransformer = habitTypeTransformer;
  }

  @Override
  public Habit transform(final HabitsWeek.Content.Habit habit) throws ParseException {
    final Map results =
        Lists.reduceChecked(new HabitResultToHabitDayReducer(), new HashMap<Integer, Habit.Day>(),
            habit.results);

    final HabitTemplate template = new HabitTemplate(
        habit.id,
        this.habitTypeTransformer.transform(habit.id),
        habit.template.copy.title,
        habit.template.copy.short_desc,
        habit.template.copy.long_desc,
        habit.template.goal.step,
        (Comparable) habit.template.goal.min,
        (Comparable) habit.template.goal.max
    );

    // When settings is null, active becomes false, quota becomes -1 and both goals become null.
    // Settings without a goal still supply active and quota.
    final HabitSettings.Goal goal = habit.settings != null ? habit.settings.goal : null;

    return new Habit(
        template,
        false,
        habit.settings != null ? habit.settings.active : false,
        habit.status.quota_met,
        habit.id,
        results,
        habit.settings != null ? habit.settings.quota : -1,
        goal != null ? (Comparable) goal.current : null,
        goal != null ? (Comparable) goal.next : null);
  }
}
