package com.torbetec.android.basis.peak.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartWithSummaryFragment;
import com.torbetec.android.basis.peak.util.DateUtil;

import java.util.Date;

/**
 * Full-screen interactive chart focused on one exercise, opened from the feed detail dialog with
 * the exercise under the "EXERCISE" extra. The chart fragment fetches the twelve hours around the
 * exercise, zooms to the exercise itself, sets the title and finishes this activity on Up.
 */
public class ExerciseInteractiveChartActivity extends BasisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interactive_chart_activity);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On a re-creation the fragment manager restores the chart fragment itself.
        if (savedInstanceState == null) {
            final ActivityFeedExercise exercise = getIntent().getParcelableExtra("EXERCISE");
            // The same twelve-hour window the chart's date picker uses, centred on the exercise.
            final Date middle = new Date((exercise.getStartTime().getTime() + exercise.getEndTime().getTime()) / 2);
            final InteractiveShadyPChartWithSummaryFragment fragment = InteractiveShadyPChartWithSummaryFragment.newInstance(
                    DateUtil.addHours(middle, -6), DateUtil.addHours(middle, 6), null, null, exercise);
            getSupportFragmentManager().beginTransaction().replace(R.id.chart_fragment, fragment).commit();
        }
    }
}
