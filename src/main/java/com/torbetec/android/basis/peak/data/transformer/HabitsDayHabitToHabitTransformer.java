/*
 * Maps one habit from a daily API response to a UI Habit in the same way as HabitTransformer, with
 * three differences. Results arrive as an array and are wrapped in a list before
 * HabitResultToHabitDayReducer folds them into a day map. The active flag comes from the habit
 * itself rather than from its settings. The quota-met flag is always false. Settings still supply
 * quota and goals, with -1 and null when settings are absent.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v2.HabitSettings;
import com.torbetec.android.basis.peak.data.api.v2.HabitsDay;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitTemplate;
import com.torbetec.android.basis.peak.util.CheckedTransformer;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.Transformer;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HabitsDayHabitToHabitTransformer
    implements CheckedTransformer<HabitsDay.Content.Habit, Habit, ParseException> {

  private final Transformer<String, Habit.Type> habitTypeTransformer;

  /**
   * The no-argument constructor creates its own HabitIdStringToHabitTypeTransformer instead of
   * receiving a type transformer.
   */
  public HabitsDayHabitToHabitTransformer() {
    habitTypeTransformer = new HabitIdStringToHabitTypeTransformer();
  }

  @Override
  public Habit transform(final HabitsDay.Content.Habit habit) throws ParseException {
    // A ParseException from the reducer escapes transform.
    final Map results =
        Lists.reduceChecked(new HabitResultToHabitDayReducer(), new HashMap<Integer, Habit.Day>(),
            Arrays.asList(habit.results));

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

    final HabitSettings.Goal goal = habit.settings != null ? habit.settings.goal : null;

    return new Habit(
        template,
        false,
        habit.active,
        false,
        habit.id,
        results,
        habit.settings != null ? habit.settings.quota : -1,
        goal != null ? (Comparable) goal.current : null,
        goal != null ? (Comparable) goal.next : null);
  }
}
