package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Filter;

import java.util.List;

class AddHabitActivity$4 implements Filter {

    @Override
            public final Boolean accept(Object obj) {
                final Habit habit = (Habit) obj;
                // Keeps habits whose type is not in the active list. Matching uses equals, so null
                // types need care.
                return Boolean.valueOf(!types.contains(habit.getType()));

            }

        private List types;

    AddHabitActivity$4(AddHabitActivity activity, List list) {
        types = list;
    }
}
