/*
 * Fills ActivityFeedCell's public view fields from a view hierarchy: for each field the
 * ButterKnife Finder looks up a resource id under source, and the result is cast to the field's
 * declared type. Run inject only after the cell's layout is inflated, because findRequiredView
 * fails on a missing id and uses the quoted field name in that error.
 */
package com.torbetec.android.basis.peak.view;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class ActivityFeedCell$$ViewInjector<T extends com.torbetec.android.basis.peak.view.ActivityFeedCell> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.activityHighlightLabel = (BasisCondensedTextView) finder.findRequiredView(source, R.id.activity_highlight_label, "field 'activityHighlightLabel'");
    target.activityType = (TextView) finder.findRequiredView(source, R.id.activity_type, "field 'activityType'");
    target.activityDistance = (BasisMediumTextView) finder.findRequiredView(source, R.id.activity_distance, "field 'activityDistance'");
    target.activityTime = (BasisTextView) finder.findRequiredView(source, R.id.activity_time, "field 'activityTime'");
    target.dualChartView = (ActivityFeedDualChartView) finder.findRequiredView(source, R.id.dual_chart_view, "field 'dualChartView'");
    target.spacer = finder.findRequiredView(source, R.id.spacer, "field 'spacer'");
  }

  /**
   * Clears every field that inject set, so any later read of them gets null.
   */
  @Override public void reset(T target) {
    target.activityHighlightLabel = null;
    target.activityType = null;
    target.activityDistance = null;
    target.activityTime = null;
    target.dualChartView = null;
    target.spacer = null;
  }
}
