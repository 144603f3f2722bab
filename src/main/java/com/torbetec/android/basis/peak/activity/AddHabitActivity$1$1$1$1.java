package com.torbetec.android.basis.peak.activity;

import android.content.Intent;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Transformer;

class AddHabitActivity$1$1$1$1 implements Transformer {

    @Override
        public final Object transform(Object obj) {
            final AddHabitActivity activity = outer.outer.outer.activity;
            // CLEAR_TOP removes the activities above an existing MainActivity, so the back stack
            // returns there and not to this screen.
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extra is the id of the habit just deleted.
            intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habit.getId());
            activity.startActivity(intent);
            // Finishing after the start removes this screen from the stack.
            activity.finish();

            return null;
        }

    private AddHabitActivity$1$1$1 outer;
    private Habit habit;

    AddHabitActivity$1$1$1$1(AddHabitActivity$1$1$1 listener, Habit habit) {
        outer = listener;
        this.habit = habit;
    }
}
