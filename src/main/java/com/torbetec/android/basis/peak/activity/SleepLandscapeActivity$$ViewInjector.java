/*
 * Butter Knife injector for SleepLandscapeActivity: inject looks up the button, chart and scrubber
 * by id in source and stores them in the target. findRequiredView fails with the quoted field name
 * if a view is absent. reset nulls the same three fields so the views are no longer referenced.
 */
package com.torbetec.android.basis.peak.activity;

import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.chart.SleepChart;
import com.torbetec.android.basis.peak.view.chart.SleepScrubber;

public class SleepLandscapeActivity$$ViewInjector<T extends SleepLandscapeActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.nearbySleepButton = (TextView) finder.findRequiredView(source, R.id.nearby_sleep_button, "field 'nearbySleepButton'");
    target.sleepChart = (SleepChart) finder.findRequiredView(source, R.id.sleep_chart, "field 'sleepChart'");
    target.sleepScrubber = (SleepScrubber) finder.findRequiredView(source, R.id.sleep_scrubber, "field 'sleepScrubber'");
  }

  @Override public void reset(T target) {
    target.nearbySleepButton = null;
    target.sleepChart = null;
    target.sleepScrubber = null;
  }
}
