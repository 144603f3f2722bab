package com.torbetec.android.basis.peak.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.util.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

public class AddHabitActivity extends BasisActivity {

    static final String TAG2 = AddHabitActivity.class.getName();
    private static final String HABITS_AVAILABLE = "HABITS_AVAILABLE";

    ListView habitsListView;

    @Inject Date date;
    @Inject Resources resources;
    @Inject Handler handler;
    @Inject ExecutorService executor;
    @Inject HabitService habitService;
    @Inject LayoutInflater layoutInflater;
    @Inject HabitPresenterFactory habitPresenterFactory;

    /**
     * Takes the active state of each habit from today's habits and returns the habits
     * whose type is not active today.
     */
    static List getInactiveHabits(AddHabitActivity activity, List habits, List todaysHabits) {
        // Each habit takes the active flag of the first of today's habits with the same type. A
        // habit with no match today is kept unchanged.
        ArrayList updatedHabits = Lists.map(new AddHabitActivity$2(activity, todaysHabits), habits);
        // Inactive habits of today map to null here, so only active types can exclude a habit in
        // the filter below.
        ArrayList activeTypes = Lists.map(new AddHabitActivity$3(activity), todaysHabits);
        // A habit survives only if its type is absent from the active types. With no habits today,
        // every habit is returned.
        return Lists.filter(new AddHabitActivity$4(activity, activeTypes), updatedHabits);
    }

    public static Intent newIntent(Context menuActivity, boolean habitsAvailable) {
        return new Intent(menuActivity, AddHabitActivity.class).putExtra(HABITS_AVAILABLE, habitsAvailable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AddHabitActivity activity = this;
        ((BasisApplication) getApplication()).getObjectGraph().inject(activity);

        activity.setContentView(R.layout.add_habit_layout);
        ButterKnife.inject(activity);

        // A missing extra counts as false, which is the locked-habits mode.
        final boolean habitsAvailable = activity.getIntent().getBooleanExtra(HABITS_AVAILABLE, false);

        if (habitsAvailable) {
            showMessage(R.string.habits_add_habit);
        } else {
            showMessage(R.string.habits_locked_habits);
        }

        // Loading goes to the injected executor because the promise get() calls block. The list is
        // then filled on the handler.
        activity.executor.execute(new AddHabitActivity$1(activity, habitsAvailable));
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
}
