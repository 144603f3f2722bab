/*
 * Binds HabitFragment's view fields to views in an inflated layout, and clears them again. inject
 * looks up each id through the ButterKnife finder and casts the result to the field's type. reset
 * sets all ten fields to null, so any code touching them afterwards needs its own guard.
 */
package com.torbetec.android.basis.peak.fragments;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.BasisTextView;

public class HabitFragment$$ViewInjector<T extends HabitFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        // findRequiredView fails when the id is missing from source; the last argument is the
        // field description used in that failure.
        target.loadingProgressView = finder.findRequiredView(source,
                R.id.loading_progress_layout,"field 'loadingProgressView'");

        // The casts require the layout's views to be of these types; a mismatch throws
        // ClassCastException when inject runs.
        target.loadingProgressBar = (ProgressBar) finder.findRequiredView(source,
                R.id.loading_progress_bar,"field 'loadingProgressBar'");

        target.syncStatusProgressBar =
                (ProgressBar) finder.findRequiredView(source, R.id.sync_status_progress_bar, "field 'syncStatusProgressBar'");

        target.unlockProgressBar =
                (ProgressBar) finder.findRequiredView(source, R.id.unlock_progress_bar, "field 'unlockProgressBar'");
        
        target.currentPointsLabel =
                (BasisTextView) finder.findRequiredView(source, R.id.current_points_label, "field 'currentPointsLabel'");

        target.lockLabel = (BasisTextView) finder.findRequiredView(source, R.id.lock_label, "field 'lockLabel'");

        target.previousWeekButton =
                (ImageView) finder.findRequiredView(source, R.id.previous_week_button, "field 'previousWeek'");
        
        target.habitDateLabel = (BasisTextView) finder.findRequiredView(source, R.id.habit_date, "field 'habitDate'");

        target.nextWeekButton =
                (ImageView) finder.findRequiredView(source, R.id.next_week_button, "field 'nextWeek'");

        target.habitsListView = (ListView) finder.findRequiredView(source, R.id.habit_listview, "field 'habitsListView'");
    }

    @Override public void reset(T target) {
        // Every field that inject sets is cleared here, so both methods must change together when
        // a view field is added.
        target.loadingProgressView = null;
        target.loadingProgressBar = null;
        target.syncStatusProgressBar = null;
        target.unlockProgressBar = null;
        target.currentPointsLabel = null;
        target.lockLabel = null;
        target.previousWeekButton = null;
        target.habitDateLabel = null;
        target.nextWeekButton = null;
        target.habitsListView = null;
    }
}
