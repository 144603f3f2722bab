/*
 * Binds ActivityFeedHeaderCell's four label fields by looking up each id under source with the
 * ButterKnife Finder and casting the result to BasisCondensedTextView. A missing id makes
 * findRequiredView fail, with the quoted field name in its message. Call inject only after the
 * header layout is inflated.
 */
package com.torbetec.android.basis.peak.view;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class ActivityFeedHeaderCell$$ViewInjector<T extends com.torbetec.android.basis.peak.view.ActivityFeedHeaderCell> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.feedHeaderDayOfWeek = (BasisCondensedTextView) finder.findRequiredView(source, R.id.feed_header_day_of_week, "field 'feedHeaderDayOfWeek'");
    target.heartrateSummary = (BasisCondensedTextView) finder.findRequiredView(source, R.id.day_heartrate_summary, "field 'heartrateSummary'");
    target.stepsSummary = (BasisCondensedTextView) finder.findRequiredView(source, R.id.day_steps_summary, "field 'stepsSummary'");
    target.caloriesSummary = (BasisCondensedTextView) finder.findRequiredView(source, R.id.day_calories_summary, "field 'caloriesSummary'");
  }

  /**
   * Nulls the same four fields, so the header keeps no view references.
   */
  @Override public void reset(T target) {
    target.feedHeaderDayOfWeek = null;
    target.heartrateSummary = null;
    target.stepsSummary = null;
    target.caloriesSummary = null;
  }
}
