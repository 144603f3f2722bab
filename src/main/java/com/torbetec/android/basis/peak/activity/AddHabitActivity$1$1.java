package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.adapters.LockedHabitAdapter;

import java.util.List;

class AddHabitActivity$1$1 implements Runnable  {

    @Override
        public void run() {
            // This runs on the handler, which posts here from the loader thread, so these view
            // changes are made there.
            outer.activity.habitsListView.setAdapter(adapter);
            // The listener reads this object's habits list, so it must match the adapter's data.
            outer.activity.habitsListView.setOnItemClickListener(new AddHabitActivity$1$1$1(this));
        }

        private LockedHabitAdapter adapter;
        final AddHabitActivity$1 outer;
        final List habits;

    AddHabitActivity$1$1(AddHabitActivity$1 runnable, LockedHabitAdapter adapter, List list) {
        outer = runnable;
        this.adapter = adapter;
        habits = list;
    }
}
