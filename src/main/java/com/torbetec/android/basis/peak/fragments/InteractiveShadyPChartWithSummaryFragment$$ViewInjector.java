/*
 * Binds the chart-with-summary fragment's view fields to views in its inflated layout, and clears
 * them again. inject looks each view up by id through the finder, which fails when a required view
 * is missing, then casts it to the field's type. The quoted strings only label the field in that
 * failure message. reset sets the same eight fields back to null.
 */
package com.torbetec.android.basis.peak.fragments;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.BasisCondensedBookTextView;

public class InteractiveShadyPChartWithSummaryFragment$$ViewInjector<T extends com.torbetec.android.basis.peak.fragments.InteractiveShadyPChartWithSummaryFragment> implements ButterKnife.Injector<T> {
  /**
   * source is the inflated root that ButterKnife.inject receives in onCreateView.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_date, "field 'activityDateTextView'");
    target.dateTextView = (BasisCondensedBookTextView) view;
    view = finder.findRequiredView(source, R.id.activity_type_icon, "field 'activityIconView'");
    target.activityIconView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.metrics_chooser, "field 'metricsChooser'");
    target.metricsChooser = (GridView) view;
    view = finder.findRequiredView(source, R.id.previous_chart_page, "field 'previousChartPage'");
    target.previousChartPage = view;
    view = finder.findRequiredView(source, R.id.next_chart_page, "field 'nextChartPage'");
    target.nextChartPage = view;
    view = finder.findRequiredView(source, R.id.calories_over200lb_axis, "field 'caloriesAxisOver200lbs'");
    target.caloriesAxisOver200lbs = view;
    // This label differs from the field it fills; only the error text uses it.
    view = finder.findRequiredView(source, R.id.calories_200lbandunder_axis, "field 'caloriesAxisUserUnderOrEqualTo200lbs'");
    target.caloriesAxisUnderOrEqual200lbs = view;
    view = finder.findRequiredView(source, R.id.heartrate_axis, "field 'heartrateAxis'");
    target.heartrateAxis = view;
  }

  /**
   * After reset, these fields stay null until inject runs again.
   */
  @Override public void reset(T target) {
    target.dateTextView = null;
    target.activityIconView = null;
    target.metricsChooser = null;
    target.previousChartPage = null;
    target.nextChartPage = null;
    target.caloriesAxisOver200lbs = null;
    target.caloriesAxisUnderOrEqual200lbs = null;
    target.heartrateAxis = null;
  }
}
