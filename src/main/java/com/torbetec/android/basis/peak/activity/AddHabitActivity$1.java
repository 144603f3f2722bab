package com.torbetec.android.basis.peak.activity;

import com.torbetec.android.basis.peak.adapters.LockedHabitAdapter;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Promise;

import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;

class AddHabitActivity$1 implements Runnable {

    @Override
    public void run() {
        try {
            // Both requests start before either get(), so they can run at the same time.
            Promise<List<Habit>> habitsPromise = activity.habitService.getHabits();
            Promise<List<Habit>> todaysHabitsPromise = activity.habitService.getHabitsOn(activity.date);

            // get() blocks this background thread until each promise finishes.
            List inactiveHabits = AddHabitActivity.getInactiveHabits(activity, habitsPromise.get(),
                    todaysHabitsPromise.get());

            LockedHabitAdapter habitsListViewAdapter = new LockedHabitAdapter(
                    activity.resources, activity.layoutInflater,
                    activity.habitPresenterFactory, inactiveHabits,
                    activity);

            // The same inactive list goes to the adapter and to the click handler, so positions
            // match.
            activity.handler.post(new AddHabitActivity$1$1(this, habitsListViewAdapter, inactiveHabits));
        } catch (InterruptedException | ExecutionException e) {
            // On interruption or failure nothing is posted, so the list stays empty.
            String tag = AddHabitActivity.TAG2;
            Log.e(tag, "Failed to load habits", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        }

        final AddHabitActivity activity;
        final boolean habitsAvailable;

    AddHabitActivity$1(AddHabitActivity activity, boolean habitsAvailable) {
        this.activity = activity;
        this.habitsAvailable = habitsAvailable;
    }
}
