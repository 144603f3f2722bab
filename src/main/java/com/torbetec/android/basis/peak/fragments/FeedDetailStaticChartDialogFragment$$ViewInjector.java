/*
 * Binds views in the fragment's inflated layout to its public fields and click handlers. inject
 * looks up each view by id, casts it to the field's type and assigns it. It then attaches
 * listeners: the header dismisses the dialog, and three chart-related views open the interactive
 * chart. findRequiredView fails when an id is absent; the quoted text names the member in that
 * error. reset nulls the view fields so the fragment stops holding views after they are released.
 */
package com.torbetec.android.basis.peak.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.BasisCondensedTextView;

/**
 * View injector for the {@link FeedDetailStaticChartDialogFragment}.
 * 
 */
public class FeedDetailStaticChartDialogFragment$$ViewInjector<T extends com.torbetec.android.basis.peak.fragments.FeedDetailStaticChartDialogFragment> implements ButterKnife.Injector<T> {
  /**
   * source is the root view passed to ButterKnife.inject; each cast must match the layout's view
   * class, or a ClassCastException is thrown.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.activityIcon = (ImageView) finder.findRequiredView(
        source, R.id.activity_icon, "field 'activityIcon'");
    target.durationLabel = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.duration_label, "field 'durationLabel'");
    target.activityLabel = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.activity_label, "field 'activityLabel'");
    target.heartrateValue = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.heartrate_value, "field 'heartrateValue'");
    target.stepsValue = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.steps_value, "field 'stepsValue'");
    target.stepsAvgValue = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.steps_avg_value, "field 'stepsAvgValue'");
    target.caloriesValue = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.calories_value, "field 'caloriesValue'");
    target.caloriesAvgValue = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.calories_avg_value, "field 'caloriesAvgValue'");
    target.chartContainer = (FrameLayout) finder.findRequiredView(
        source, R.id.chart_container, "field 'chartContainer'");
    target.startTimeLabel = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.start_time_label, "field 'startTimeLabel'");
    target.endTimeLabel = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.end_time_label, "field 'endTimeLabel'");
    target.activityDescription = (BasisCondensedTextView) finder.findRequiredView(
        source, R.id.activity_description, "field 'mActivityDescription'");
    target.progressBar = (ProgressBar) finder.findRequiredView(
        source, R.id.progress_bar_chart, "field 'mProgressBar'");
    // One local is reused for every view that only needs a click listener and no field.
    View view;
    // Tapping the modal header closes the dialog through dismiss.
    view = finder.findRequiredView(source, R.id.activity_modal_header, "method 'onActivityModalHeaderClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.dismiss();
        }
      });
    // The summary statistics, the footer and the see-chart view all share the same handler, so a
    // tap on any of the three opens the interactive chart.
    view = finder.findRequiredView(source, R.id.summary_statistics, "method 'onChartClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.openExerciseChart();
        }
      });
    view = finder.findRequiredView(source, R.id.static_chart_footer, "method 'onChartClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.openExerciseChart();
        }
      });
    view = finder.findRequiredView(source, R.id.see_chart, "method 'onChartClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.openExerciseChart();
        }
      });
  }

  /**
   * reset clears only the fields; the click listeners stay on the views themselves, which still
   * reference the target.
   */
  @Override public void reset(T target) {
    target.activityIcon = null;
    target.durationLabel = null;
    target.activityLabel = null;
    target.heartrateValue = null;
    target.stepsValue = null;
    target.stepsAvgValue = null;
    target.caloriesValue = null;
    target.caloriesAvgValue = null;
    target.chartContainer = null;
    target.startTimeLabel = null;
    target.endTimeLabel = null;
    target.activityDescription = null;
    target.progressBar = null;
  }
}
