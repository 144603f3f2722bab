/*
 * Turns a bare API habit template, with no user data yet, into a UI Habit. The template's copy and
 * goal step, min and max go into a UI HabitTemplate. The Habit gets an empty results map, all
 * three boolean flags set to true and a fixed quota of 2.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v2.HabitTemplate;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Transformer;

import java.util.HashMap;

public class HabitTemplateToHabitTransformer implements Transformer<HabitTemplate, Habit> {

  private final Transformer<String, Habit.Type> habitTypeTransformer;

  public HabitTemplateToHabitTransformer(
      final Transformer<String, Habit.Type> habitTypeTransformer) {
    this.habitTypeTransformer = habitTypeTransformer;
  }

  @Override
  public Habit transform(final HabitTemplate habitTemplate) {
    final com.torbetec.android.basis.peak.data.ui.HabitTemplate template =
        new com.torbetec.android.basis.peak.data.ui.HabitTemplate(
            habitTemplate.id,
            this.habitTypeTransformer.transform(habitTemplate.id),
            habitTemplate.copy.title,
            habitTemplate.copy.short_desc,
            habitTemplate.copy.long_desc,
            habitTemplate.goal.step,
            (Comparable) habitTemplate.goal.min,
            (Comparable) habitTemplate.goal.max
        );

    return new Habit(
        template,
        true,
        true,
        true,
        habitTemplate.id,
        new HashMap<>(),
        2,
        (Comparable) habitTemplate.goal.defaultGoal,
        (Comparable) habitTemplate.goal.defaultGoal);
  }
}
