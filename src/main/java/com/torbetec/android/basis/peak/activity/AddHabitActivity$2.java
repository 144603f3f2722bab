package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Transformer;

import java.util.Iterator;
import java.util.List;

class AddHabitActivity$2 implements Transformer {

    @Override
            public final Object transform(Object obj) {
                final Habit habit = (Habit) obj;
                for (Iterator iterator = availableHabits.iterator(); iterator.hasNext();) {
                    Habit habit1 = (Habit) iterator.next();
                    // The first type match wins. Every other field comes from the full habit list,
                    // and only the active flag comes from today.
                    if (habit.getType().equals(habit1.getType())) {
                        return new Habit(habit.getTemplate(), habit.isLocked(),
                                habit1.isActive(), habit.isQuotaMet(),
                                habit.getId(), habit.getDays(),
                                habit.getQuota(), habit.getGoalValue(),
                                habit.getPendingGoalValue());
                    }
                }

                // Habits with no match today keep their own active state.
                return habit;
            }

    private List availableHabits;

    AddHabitActivity$2(AddHabitActivity activity, List list) {
        availableHabits = list;
    }
}
