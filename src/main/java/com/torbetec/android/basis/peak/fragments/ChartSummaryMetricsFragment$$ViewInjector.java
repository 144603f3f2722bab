/*
 * ButterKnife injector that binds fifteen views of ChartSummaryMetricsFragment. There are five
 * metric rows (steps, calories, heart rate, skin temperature and GSR), and each has a LinearLayout
 * row, a value BasisTextView and a text BasisTextView. inject finds each view by id in the source
 * view and casts it into the target's public field. reset sets all fifteen fields back to null.
 * Because the assignment is direct, the target fields must stay non-private, and the types in the
 * layout must match the casts.
 */
package com.torbetec.android.basis.peak.fragments;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.BasisTextView;

public class ChartSummaryMetricsFragment$$ViewInjector<T extends com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // source is the view that was passed to ButterKnife.inject. findRequiredView fails when the id
    // is absent, and the quoted description names the field in that failure.
    view = finder.findRequiredView(source, R.id.summary_statistics_steps, "field 'summarySteps'");
    // A layout element of a different widget type would throw ClassCastException at this cast.
    target.summarySteps = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.summary_steps_value, "field 'summaryStepsValue'");
    target.summaryStepsValue = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_steps_text, "field 'summaryStepsText'");
    target.summaryStepsText = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_statistics_calories, "field 'summaryCalories'");
    target.summaryCalories = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.summary_calories_value, "field 'summaryCaloriesValue'");
    target.summaryCaloriesValue = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_calories_text, "field 'summaryCaloriesText'");
    target.summaryCaloriesText = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_statistics_heartrate, "field 'summaryHeartrate'");
    target.summaryHeartrate = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.summary_heartrate_value, "field 'summaryHeartrateValue'");
    target.summaryHeartrateValue = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_heartrate_text, "field 'summaryHeartrateText'");
    target.summaryHeartrateText = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_statistics_skin_temp, "field 'summarySkinTemp'");
    target.summarySkinTemp = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.summary_skin_temp_value, "field 'summarySkinTempValue'");
    target.summarySkinTempValue = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_skin_temp_text, "field 'summarySkinTempText'");
    target.summarySkinTempText = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_statistics_gsr, "field 'summaryGsr'");
    target.summaryGsr = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.summary_gsr_value, "field 'summaryGsrValue'");
    target.summaryGsrValue = (BasisTextView) view;
    view = finder.findRequiredView(source, R.id.summary_gsr_text, "field 'summaryGsrText'");
    target.summaryGsrText = (BasisTextView) view;
  }

  /**
   * After reset, every row field is null, so onComplete must not run on this fragment again until
   * inject has rebound the views.
   */
  @Override public void reset(T target) {
    target.summarySteps = null;
    target.summaryStepsValue = null;
    target.summaryStepsText = null;
    target.summaryCalories = null;
    target.summaryCaloriesValue = null;
    target.summaryCaloriesText = null;
    target.summaryHeartrate = null;
    target.summaryHeartrateValue = null;
    target.summaryHeartrateText = null;
    target.summarySkinTemp = null;
    target.summarySkinTempValue = null;
    target.summarySkinTempText = null;
    target.summaryGsr = null;
    target.summaryGsrValue = null;
    target.summaryGsrText = null;
  }
}
