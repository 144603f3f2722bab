package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Transformer;

class AddHabitActivity$3 implements Transformer{

    @Override
            public final Object transform(Object obj) {
                final Habit habit;
                Habit.Type s;
                habit = (Habit) obj;
                // Inactive habits yield null, so the list of types can contain nulls.
                if (habit.isActive())
                    s = habit.getType();
                else
                    s = null;

                return s;
            }


    AddHabitActivity$3(AddHabitActivity activity) {
    }
}
