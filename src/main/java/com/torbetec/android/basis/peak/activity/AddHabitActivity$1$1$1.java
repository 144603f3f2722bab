package com.torbetec.android.basis.peak.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Action;

class AddHabitActivity$1$1$1 implements AdapterView.OnItemClickListener {

    @Override
        public void onItemClick(AdapterView adapterview, View view, int i, long l) {
            // The position indexes the same list that backs the adapter, so positions and habits
            // stay aligned.
            final Habit habit = (Habit) outer.habits.get(i);
            // In unlocked mode, an active habit opens the detail screen to add it. An inactive one
            // is deleted and the app returns to MainActivity.
            if (outer.outer.habitsAvailable) {
                if (habit.isActive()) {
                    Intent intent = HabitDetailActivity.newIntent(outer.outer.activity,
                            habit, HabitDetailActivity.Mode.ADD);
                    outer.outer.activity.startActivity(intent);
                    outer.outer.activity.finish();
                } else {
                    // Navigation happens only when deleteHabit succeeds. On failure the user stays
                    // on this screen.
                    outer.outer.activity.habitService.deleteHabit(habit).then(new AddHabitActivity$1$1$1$1(this, habit),
                            new Action() {

                                @Override
                                public final void perform(Object obj) {
                                    Exception exception = (Exception) obj;
                                    String tag = AddHabitActivity.TAG2;
                                }
                            });
                }
            } else if (!habit.isActive()) {
                // In locked mode only inactive habits respond. A dialog explains unpausing. Taps
                // on active habits do nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(outer.outer.activity);
                builder.setTitle(R.string.unpause_habit_dialog_title);
                builder.setMessage(R.string.unpause_habit_dialog_message);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        }

        final AddHabitActivity$1$1 outer;

    AddHabitActivity$1$1$1(AddHabitActivity$1$1 runnable) {
        outer = runnable;
    }
}
