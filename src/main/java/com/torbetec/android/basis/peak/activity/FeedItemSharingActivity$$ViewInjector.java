/*
 * ButterKnife view injector for FeedItemSharingActivity. inject looks up each view by id in the
 * source and assigns it, cast to its field type, to the matching field of the target; reset sets
 * all those fields back to null. The activity calls ButterKnife.inject right after setContentView,
 * so every id here must exist in that layout.
 */
package com.torbetec.android.basis.peak.activity;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class FeedItemSharingActivity$$ViewInjector<T extends com.torbetec.android.basis.peak.activity.FeedItemSharingActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup is required: a missing id fails the injection, and the message names the field
   * given in the third argument. An id whose view has a different type fails at the cast.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.controlChart = (android.widget.ToggleButton) finder.findRequiredView(source, R.id.control_chart, "field 'mControlChart'");
    target.controlLocation = (android.widget.ToggleButton) finder.findRequiredView(source, R.id.control_location, "field 'mControlLocation'");
    target.controlPhoto = (android.widget.ToggleButton) finder.findRequiredView(source, R.id.control_photo, "field 'mControlPhoto'");
    target.chartSnapshotContainer = (android.widget.FrameLayout) finder.findRequiredView(source, R.id.chart_view, "field 'mChartSnapshotContainer'");
    target.heartrateValue = (com.torbetec.android.basis.peak.view.BasisCondensedTextView) finder.findRequiredView(source, R.id.heartrate_value, "field 'mHeartrateValue'");
    target.stepsValue = (com.torbetec.android.basis.peak.view.BasisCondensedTextView) finder.findRequiredView(source, R.id.steps_value, "field 'mStepsValue'");
    target.caloriesValue = (com.torbetec.android.basis.peak.view.BasisCondensedTextView) finder.findRequiredView(source, R.id.calories_value, "field 'mCaloriesValue'");
    target.activityDuration = (com.torbetec.android.basis.peak.view.BasisCondensedTextView) finder.findRequiredView(source, R.id.activity_duration, "field 'mActivityDuration'");
    target.activityType = (com.torbetec.android.basis.peak.view.BasisCondensedTextView) finder.findRequiredView(source, R.id.activity_type, "field 'mActivityType'");
    target.snapshotView = (android.widget.RelativeLayout) finder.findRequiredView(source, R.id.snapshot_view, "field 'mSnapshotView'");
    target.headDateTimeDuration = (com.torbetec.android.basis.peak.view.BasisCondensedTextView) finder.findRequiredView(source, R.id.header_date_time_duration, "field 'mHeadDateTimeDuration'");
    target.headerAndStats = (android.widget.LinearLayout) finder.findRequiredView(source, R.id.header_and_stats_layout, "field 'mHeaderAndStats'");
    target.controls = (android.widget.LinearLayout) finder.findRequiredView(source, R.id.controls, "field 'mControls'");
    // The progress bar is also bound here, so progressHandler and the error paths find it; they
    // still check it for null.
    target.progressBar = (android.widget.ProgressBar) finder.findRequiredView(source, R.id.progress_bar_chart, "field 'mProgressBar'");
  }

  /**
   * Clears the same fourteen fields inject sets and touches no view, so any code reading them
   * afterwards sees null.
   */
  @Override public void reset(T target) {
    target.controlChart = null;
    target.controlLocation = null;
    target.controlPhoto = null;
    target.chartSnapshotContainer = null;
    target.heartrateValue = null;
    target.stepsValue = null;
    target.caloriesValue = null;
    target.activityDuration = null;
    target.activityType = null;
    target.snapshotView = null;
    target.headDateTimeDuration = null;
    target.headerAndStats = null;
    target.controls = null;
    target.progressBar = null;
  }
}
