/*
 * Binds WorkoutFragment's nine view fields to views in an inflated layout for ButterKnife. inject
 * looks up each id under source through the finder and casts the view to the field's type. reset
 * sets the same nine fields back to null.
 */
package com.torbetec.android.basis.peak.fragments;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class WorkoutFragment$$ViewInjector<T extends com.torbetec.android.basis.peak.fragments.WorkoutFragment> implements ButterKnife.Injector<T> {
  /**
   * source is the root view that onCreateView passes to ButterKnife.inject. findRequiredView fails
   * if an id is missing from the layout instead of leaving the field null, and the quoted field
   * description names the field in that failure. The casts must match the view types the layout
   * declares for each id, or assignment throws ClassCastException.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.mTypeRecyclerView = (android.support.v7.widget.RecyclerView) finder.findRequiredView(source, R.id.workout_type, "field 'mTypeRecyclerView'");
    target.mDateEditText = (android.widget.EditText) finder.findRequiredView(source, R.id.workout_date, "field 'mDateEditText'");
    target.mDurationEditText = (android.widget.EditText) finder.findRequiredView(source, R.id.workout_duration, "field 'mDurationEditText'");
    target.mStartTimeEditText = (android.widget.EditText) finder.findRequiredView(source, R.id.workout_start_time, "field 'mStartTimeEditText'");
    target.mEndTimeEditText = (android.widget.EditText) finder.findRequiredView(source, R.id.workout_end_time, "field 'mEndTimeEditText'");
    target.mNameEditText = (android.widget.EditText) finder.findRequiredView(source, R.id.workout_name, "field 'mNameEditText'");
    target.mDescription = (android.widget.EditText) finder.findRequiredView(source, R.id.workout_description, "field 'mDescription'");
    target.mOkButton = (android.widget.Button) finder.findRequiredView(source, R.id.workout_ok, "field 'mOkButton'");
    target.mDialogTitle = (android.widget.TextView) finder.findRequiredView(source, R.id.workout_dialog_title, "field 'mDialogTitle'");
  }

  /**
   * Drops every view reference inject set, so the fragment stops holding views from a discarded
   * layout. Any field added to inject has to be cleared here as well.
   */
  @Override public void reset(T target) {
    target.mTypeRecyclerView = null;
    target.mDateEditText = null;
    target.mDurationEditText = null;
    target.mStartTimeEditText = null;
    target.mEndTimeEditText = null;
    target.mNameEditText = null;
    target.mDescription = null;
    target.mOkButton = null;
    target.mDialogTitle = null;
  }
}
