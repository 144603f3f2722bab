/*
 * Shows the habits a user may add, or the habits that are locked, depending on a boolean intent
 * extra. onCreate injects the dependencies, binds the layout, shows a message and hands a
 * LoadHabitsTask to the injected executor. That task fetches all habits and the habits on the
 * injected date from HabitService, then keeps those inactive today through getInactiveHabits. It
 * builds an adapter and posts ShowHabits to the handler, which installs the adapter and a click
 * listener. The nested classes reach back through chained outer fields: ReturnToMain to
 * HabitClickListener to ShowHabits to LoadHabitsTask to the activity.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.adapters.LockedHabitAdapter;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.Filter;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Transformer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

/**
 * The nested task, runnable, listener and transformer classes are static and hold the activity
 * through explicit fields.
 */
public class AddHabitActivity extends BasisActivity {

    static final String TAG = AddHabitActivity.class.getName();
    /**
     * Intent extra key for the flag read in onCreate that picks the mode.
     */
    private static final String HABITS_AVAILABLE = "HABITS_AVAILABLE";

    /**
     * Set by the view injector in onCreate, so it is null before ButterKnife.inject runs.
     */
    ListView habitsListView;

    /**
     * Used as "today" when asking the service for the habits active on a day.
     */
    @Inject Date date;
    @Inject Resources resources;
    @Inject Handler handler;
    @Inject ExecutorService executor;
    @Inject HabitService habitService;
    @Inject LayoutInflater layoutInflater;
    /**
     * Filled by the object graph in onCreate, before any of them are read.
     */
    @Inject HabitPresenterFactory habitPresenterFactory;

    /**
     * Takes the active state of each habit from today's habits and returns the habits
     * whose type is not active today.
     */
    static List getInactiveHabits(AddHabitActivity activity, List habits, List todaysHabits) {
        // Example: habits are A(type X) and B(type Y), and today has X active and Y inactive. Then
        // updatedHabits holds A marked active and B marked inactive.
        ArrayList updatedHabits = Lists.map(new TodaysActiveState(activity, todaysHabits), habits);
        // In the example this gives [X, null], because inactive habits map to null.
        ArrayList activeTypes = Lists.map(new ActiveTypeOf(activity), todaysHabits);
        // A's type X is in the list, so A is dropped. B's type Y is not, so the result is [B].
        return Lists.filter(new NotActiveToday(activity, activeTypes), updatedHabits);
    }

    /**
     * When the flag is false, onCreate shows the locked-habits message, and clicks only explain
     * paused habits.
     */
    public static Intent newIntent(Context menuActivity, boolean habitsAvailable) {
        return new Intent(menuActivity, AddHabitActivity.class).putExtra(HABITS_AVAILABLE, habitsAvailable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AddHabitActivity activity = this;
        ((BasisApplication) getApplication()).getObjectGraph().inject(activity);

        activity.setContentView(R.layout.add_habit_layout);
        // Binding finds views in the content view, so it must follow setContentView.
        ButterKnife.inject(activity);

        // A missing extra counts as false, which means locked mode.
        final boolean habitsAvailable = activity.getIntent().getBooleanExtra(HABITS_AVAILABLE, false);

        if (habitsAvailable) {
            showMessage(R.string.habits_add_habit);
        } else {
            showMessage(R.string.habits_locked_habits);
        }

        // Loading runs on the executor, not in onCreate, and the list is filled later through the
        // handler.
        activity.executor.execute(new LoadHabitsTask(activity, habitsAvailable));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Loads and filters the habits off the calling thread, then hands the result to ShowHabits.
     */
    static class LoadHabitsTask implements Runnable {

        @Override
        public void run() {
            try {
                Promise<List<Habit>> habitsPromise = activity.habitService.getHabits();
                // Both promises are taken before get is called on either; a failure of either goes
                // to the catch, and then no adapter is ever set.
                Promise<List<Habit>> todaysHabitsPromise = activity.habitService.getHabitsOn(activity.date);

                List inactiveHabits = AddHabitActivity.getInactiveHabits(activity, habitsPromise.get(),
                        todaysHabitsPromise.get());

                LockedHabitAdapter habitsListViewAdapter = new LockedHabitAdapter(
                        activity.resources, activity.layoutInflater,
                        activity.habitPresenterFactory, inactiveHabits,
                        activity);

                // The same inactiveHabits list goes to the adapter and to ShowHabits, so a click
                // position indexes both.
                activity.handler.post(new ShowHabits(this, habitsListViewAdapter, inactiveHabits));
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Failed to load habits", e);
                if (e instanceof InterruptedException) {
                    // Catching InterruptedException clears the thread's interrupt flag, so the
                    // flag is set again for the executor to see.
                    Thread.currentThread().interrupt();
                }
            }
            }

            final AddHabitActivity activity;
            /**
             * HabitClickListener reads this later to choose between adding, deleting and
             * explaining.
             */
            final boolean habitsAvailable;

        LoadHabitsTask(AddHabitActivity activity, boolean habitsAvailable) {
            this.activity = activity;
            this.habitsAvailable = habitsAvailable;
        }
    }

    /**
     * Posted through the handler; it attaches the adapter and the click handling to the activity's
     * list view.
     */
    static class ShowHabits implements Runnable  {

        @Override
            public void run() {
                outer.activity.habitsListView.setAdapter(adapter);
                // The listener is given this runnable so it can reach the habit list and, through
                // outer, the task's flag and activity.
                outer.activity.habitsListView.setOnItemClickListener(new HabitClickListener(this));
            }

            private LockedHabitAdapter adapter;
            final LoadHabitsTask outer;
            final List habits;

        ShowHabits(LoadHabitsTask runnable, LockedHabitAdapter adapter, List list) {
            outer = runnable;
            this.adapter = adapter;
            habits = list;
        }
    }

    static class HabitClickListener implements AdapterView.OnItemClickListener {

        @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The position is used as an index into the list that was handed to the adapter.
                final Habit habit = (Habit) outer.habits.get(position);
                if (outer.outer.habitsAvailable) {
                    if (habit.isActive()) {
                        // An active habit opens the detail screen in ADD mode, and this activity
                        // finishes so Back does not return to it.
                        Intent intent = HabitDetailActivity.newIntent(outer.outer.activity,
                                habit, HabitDetailActivity.Mode.ADD);
                        outer.outer.activity.startActivity(intent);
                        outer.outer.activity.finish();
                    } else {
                        // In add mode, clicking an inactive habit deletes it; if the deletion
                        // promise succeeds, ReturnToMain sends the user to the main screen.
                        outer.outer.activity.habitService.deleteHabit(habit).then(new ReturnToMain(this, habit),
                                new Action() {

                                    @Override
                                    public final void perform(Object obj) {
                                    }
                                });
                    }
                } else if (!habit.isActive()) {
                    // In locked mode only inactive habits react, with an unpause notice; clicks on
                    // active habits do nothing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(outer.outer.activity);
                    builder.setTitle(R.string.unpause_habit_dialog_title);
                    builder.setMessage(R.string.unpause_habit_dialog_message);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            }

            final ShowHabits outer;

        HabitClickListener(ShowHabits runnable) {
            outer = runnable;
        }
    }

    /**
     * Runs once a habit deletion completes, and takes the user back to MainActivity carrying the
     * deleted habit's id.
     */
    static class ReturnToMain implements Transformer {

        @Override
            public final Object transform(Object obj) {
                // Three outer hops lead from the click listener back to the activity held by the
                // loading task.
                final AddHabitActivity activity = outer.outer.outer.activity;
                Intent intent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP removes any activities above an existing MainActivity in the task
                // instead of stacking a new copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habit.getId());
                activity.startActivity(intent);
                activity.finish();

                return null;
            }

        private HabitClickListener outer;
        private Habit habit;

        ReturnToMain(HabitClickListener listener, Habit habit) {
            outer = listener;
            this.habit = habit;
        }
    }

    /**
     * Replaces a habit's active flag with that of today's habit of the same type; all other fields
     * are copied unchanged.
     */
    static class TodaysActiveState implements Transformer {

        @Override
                public final Object transform(Object obj) {
                    final Habit habit = (Habit) obj;
                    // A linear scan over today's habits where the first type match wins; a habit
                    // with no match today is returned as is.
                    for (Iterator iterator = availableHabits.iterator(); iterator.hasNext();) {
                        Habit habit1 = (Habit) iterator.next();
                        if (habit.getType().equals(habit1.getType())) {
                            return new Habit(habit.getTemplate(), habit.isLocked(),
                                    habit1.isActive(), habit.isQuotaMet(),
                                    habit.getId(), habit.getDays(),
                                    habit.getQuota(), habit.getGoalValue(),
                                    habit.getPendingGoalValue());
                        }
                    }

                    return habit;
                }

        private List availableHabits;

        TodaysActiveState(AddHabitActivity activity, List list) {
            availableHabits = list;
        }
    }

    /**
     * Maps each of today's habits to its type when active and to null otherwise, so the list keeps
     * one entry per habit.
     */
    static class ActiveTypeOf implements Transformer{

        @Override
                public final Object transform(Object obj) {
                    final Habit habit;
                    Habit.Type type;
                    habit = (Habit) obj;
                    if (habit.isActive())
                        type = habit.getType();
                    else
                        type = null;

                    return type;
                }


        ActiveTypeOf(AddHabitActivity activity) {
        }
    }

    /**
     * Accepts a habit only when its type is absent from the list of types active today.
     */
    static class NotActiveToday implements Filter {

        @Override
                public final Boolean accept(Object obj) {
                    final Habit habit = (Habit) obj;
                    return Boolean.valueOf(!types.contains(habit.getType()));

                }

            private List types;

        NotActiveToday(AddHabitActivity activity, List list) {
            types = list;
        }
    }
}
