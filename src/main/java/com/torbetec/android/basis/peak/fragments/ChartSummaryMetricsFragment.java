/*
 * Draws a header of summary figures for a chart: steps, calories, heart rate, skin temperature and
 * GSR. The parent fragment acts as a DataSource that gives the chart data and its presentation.
 * onComplete has ChartDataSummarizer compute an average and a maximum per metric, either over the
 * exercise's start and end or over the presentation's date range. It then dispatches each metric
 * through Metric.enumerate to fill that metric's row. Calls run in order: onCreate injects,
 * onCreateView binds views and installs a tap listener that toggles headerState and redraws, and
 * onActivityCreated reads the arguments and the parent and then draws for the first time.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.ChartDataSummarizer;
import com.torbetec.android.basis.peak.MetricsSummaryHeaderState;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.Metric;
import com.torbetec.android.basis.peak.view.BasisTextView;
import com.torbetec.android.basis.peak.web.data.WebChartData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class ChartSummaryMetricsFragment extends BasisFragment {
    
    /**
     * Implemented by the parent fragment; the presentation supplies the optional exercise, the
     * start and end dates, and the set of metrics whose rows are visible.
     */
    public interface DataSource {
        public WebChartData getChartData();
        public InteractiveShadyPChartWithSummaryFragment.ChartPresentation getChartPresentation();
    }

    /**
     * Each metric has a row container plus value and caption labels; the view injector assigns
     * these fields directly.
     */
    public LinearLayout summarySteps;

    public BasisTextView summaryStepsValue;

    public BasisTextView summaryStepsText;

    public LinearLayout summaryCalories;

    public BasisTextView summaryCaloriesValue;

    public BasisTextView summaryCaloriesText;

    public LinearLayout summaryHeartrate;

    public BasisTextView summaryHeartrateValue;

    public BasisTextView summaryHeartrateText;

    public LinearLayout summarySkinTemp;

    public BasisTextView summarySkinTempValue;

    public BasisTextView summarySkinTempText;

    public LinearLayout summaryGsr;

    public BasisTextView summaryGsrValue;

    public BasisTextView summaryGsrText;

    /**
     * Read only by the calories totals view, which prefers the exercise's own calorie count; the
     * other rows and buildMetricSummaries use the presentation's exercise instead.
     */
    private ActivityFeedExercise exercise;

    /**
     * onActivityCreated overwrites this field with the EXERCISE argument, so a value set before
     * that point does not survive to the first draw.
     */
    public final void setExercise(ActivityFeedExercise exercise) {
        this.exercise = exercise;
    }

    /**
     * Selects which statistic each row shows; it starts at TOTALS and flips on every tap of the
     * header.
     */
    private MetricsSummaryHeaderState headerState = MetricsSummaryHeaderState.TOTALS;

    private DataSource dataSource;

    /**
     * Filled by the object graph in onCreate.
     */
    @Inject
    ChartDataSummarizer chartDataSummarizer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The object graph comes from the application, which therefore must be a BasisApplication.
        super.onCreate(savedInstanceState);
        ((BasisApplication) getActivity().getApplication()).getObjectGraph().inject(this);
    }	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_chart_summary_metrics, container, false);
        // Views are bound before any draw, because onComplete writes to these fields.
        ButterKnife.inject(this, v);

        final ChartSummaryMetricsFragment fragment = this;

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap flips the state, for example from TOTALS to the other value, and redraws
                // every row with the other statistic and caption.
                fragment.headerState = fragment.headerState.toggle();
                fragment.onComplete();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Requires arguments and a parent fragment: getArguments() and
        // getParentFragment().getClass() throw when either is missing.
        super.onActivityCreated(savedInstanceState);

        exercise = getArguments().<ActivityFeedExercise>getParcelable("EXERCISE");

        // If the parent fragment is not a DataSource, dataSource stays null and onComplete draws
        // nothing.
        if (DataSource.class.isAssignableFrom(this.getParentFragment().getClass())) {
            dataSource = (DataSource) this.getParentFragment();
        }

        // The first draw happens here, once the exercise argument and the data source are known.
        onComplete();
    }

    public final void onComplete() {

        // A null summary map means there is nothing to draw; the map is built again for the loop
        // below, so the data is summarized twice per redraw.
        if (dataSource == null || buildMetricSummaries() == null) {
            return;
        }

        // EnumMap iterates in Metric declaration order. Only metrics present in the map are
        // redrawn, and rows for absent metrics keep their earlier text and visibility.
        for (Map.Entry<Metric, SummaryStatistics> entry : buildMetricSummaries().entrySet()) {

            final Metric metric = entry.getKey();
            final SummaryStatistics statistics = entry.getValue();

            // enumerate calls the callback that matches this metric; each callback updates its row
            // and returns null, which is ignored.
            metric.enumerate(new Metric.MetricEnumeration<Object>() {

                @Override
                public final Object steps() {

                    String value = "";
                    String text = "";

                    // TOTALS shows the maximum with no caption, and the other state shows the
                    // average with the chart_activity_min caption. Both are rounded to whole
                    // numbers, so a maximum of 1234.6 in an English locale displays as "1,235"; a
                    // null statistic shows "--".
                    if (headerState == MetricsSummaryHeaderState.TOTALS) {

                        Float maximum = statistics.getMaximum();

                        if (maximum != null) {
                            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                            formatter.setMaximumFractionDigits(0);

                            value = formatter.format(maximum);
                        } else {
                            value = "--";
                        }

                        text = ""; 
                    } else {

                        Float average = statistics.getAverage();

                        if (average != null) {
                            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                            formatter.setMaximumFractionDigits(0);

                            value = formatter.format(average);
                        } else {
                            value = "--";
                        }

                        text = getResources().getText(R.string.chart_activity_min).toString();
                    }

                    // This local reads the presentation's exercise and hides the fragment's
                    // exercise field.
                    ActivityFeedExercise exercise = dataSource.getChartPresentation().getExercise();

                    // Steps are not shown for biking exercises.
                    if (exercise != null) {
                        // Biking exercises always show "--", replacing any computed step figure.
                        if (exercise.getType().equals(ExerciseType.BIKING)) {
                            value = "--";
                        }
                    }

                    // The row is visible only when the presentation lists this metric, so summary
                    // data for a hidden metric is filled in but not shown.
                    summarySteps.setVisibility(dataSource.getChartPresentation().metrics.contains(metric) ? View.VISIBLE : View.GONE);

                    summaryStepsValue.setText(value);
                    summaryStepsText.setText(text);

                    // The icon is set on every draw and goes on the caption's left side, with no
                    // other drawables.
                    summaryStepsText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metrics_chart_icon_steps, 0, 0, 0);

                    return null;
                }

                @Override
                public final Object calories() {

                    String value = "";
                    String text = "";

                    if (headerState == MetricsSummaryHeaderState.TOTALS) {

                        // For totals, the exercise's own calorie figure takes priority over the
                        // chart maximum, and a null calorie value shows "--" without falling back
                        // to the maximum.
                        if (exercise != null) {
                            Float exerciseCalories = exercise.getCalories();
                            if (exerciseCalories != null) {
                                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                                formatter.setMaximumFractionDigits(0);

                                value = formatter.format(exerciseCalories);
                            } else {
                                value = "--";
                            }
                        } else {
                            Float maximum = statistics.getMaximum();

                            if (maximum != null) {
                                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                                formatter.setMaximumFractionDigits(0);

                                value = formatter.format(maximum);
                            } else {
                                value = "--";
                            }
                        }

                        text = ""; 
                    } else {

                        Float average = statistics.getAverage();

                        if (average != null) {
                            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                            // The average keeps one fraction digit, so 12.345 shows as "12.3",
                            // unlike the whole-number totals.
                            formatter.setMaximumFractionDigits(1);

                            value = formatter.format(average);
                        } else {
                            value = "--";
                        }

                        text = getResources().getText(R.string.chart_activity_min).toString();
                    }

                    summaryCalories.setVisibility(dataSource.getChartPresentation().metrics.contains(metric) ? View.VISIBLE : View.GONE);

                    summaryCaloriesValue.setText(value);
                    summaryCaloriesText.setText(text);

                    summaryCaloriesText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metrics_chart_icon_calories, 0, 0, 0);

                    return null;
                }

                @Override
                public final Object heartrate() {

                    String value = "";
                    String text = "";

                    // The states are reversed relative to the other metrics: TOTALS shows the
                    // rounded average with the average_abbr caption, and the other state shows the
                    // maximum with the max caption.
                    if (headerState == MetricsSummaryHeaderState.TOTALS) {

                        Float average = statistics.getAverage();

                        if (average != null) {
                            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                            formatter.setMaximumFractionDigits(0);

                            value = formatter.format(average);
                        } else {
                            value = "--";
                        }

                        text = getResources().getText(R.string.average_abbr).toString();
                    } else {

                        Float maximum = statistics.getMaximum();

                        if (maximum != null) {
                            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                            formatter.setMaximumFractionDigits(0);

                            value = formatter.format(maximum);
                        } else {
                            value = "--";
                        }

                        text = getResources().getText(R.string.chart_activity_max_text).toString();
                    }

                    summaryHeartrate.setVisibility(dataSource.getChartPresentation().metrics.contains(metric) ? View.VISIBLE : View.GONE);

                    summaryHeartrateValue.setText(value);
                    summaryHeartrateText.setText(text);

                    summaryHeartrateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metrics_chart_icon_heartrate, 0, 0, 0);

                    return null;
                }

                @Override
                public final Object gsr() {

                    String value = "";
                    Float observation = null;
                    String text = "";

                    // Scientific pattern with one integer digit, at most one fraction digit and an
                    // exponent; for example, 0.000123 formats as "1.2E-4".
                    DecimalFormat df = new DecimalFormat("0.#E0");

                    // TOTALS uses the maximum with an empty caption; the other state uses the
                    // average with the chart_activity_min caption.
                    if (headerState == MetricsSummaryHeaderState.TOTALS) {
                        observation = statistics.getMaximum();
                    } else {
                        text = getResources().getText(R.string.chart_activity_min).toString();

                        observation = statistics.getAverage();
                    }

                    if (observation != null) {
                        value = df.format(observation.floatValue());
                        // Lowercasing turns "1.2E-4" into "1.2e-4", so the search below looks for
                        // a lowercase "e".
                        value = value.toLowerCase();


                        String unit = "";

                        // For "1.2e-4" the unit is "e-4", from the last "e" to the end. When no
                        // "e" is found, the whole string becomes the unit and is sized by the
                        // span.
                        if (value.lastIndexOf("e") >= 0) {
                            unit = value.substring(value.lastIndexOf("e"));
                        } else {
                            unit = value;
                        }

                        SpannableString sps = new SpannableString(value);

                        // In the example, the start is 3 and the end is 6, so only "e-4" receives
                        // the span.
                        int startIndex = sps.toString().indexOf(unit);
                        int endIndex = value.length();

                        int fontSizeInDp = 14;

                        // Exponent part is drawn at a fixed size.
                        sps.setSpan(new AbsoluteSizeSpan(fontSizeInDp, true), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        summaryGsrValue.setText(sps);

                    } else {
                        // A missing statistic shows plain "--" without any span.
                        summaryGsrValue.setText("--");
                    }

                    summaryGsr.setVisibility(dataSource.getChartPresentation().metrics.contains(metric) ? View.VISIBLE : View.GONE);

                    summaryGsrText.setText(text);

                    summaryGsrText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metrics_chart_icon_gsr, 0, 0, 0);

                    return null;
                }

                @Override
                public final Object skinTemp() {

                    String value = "";
                    String text = "";

                    // TOTALS shows the maximum rounded to a whole number with the max caption; the
                    // other state shows the average with one fraction digit and the average_abbr
                    // caption.
                    if (headerState == MetricsSummaryHeaderState.TOTALS) {

                        Float maximum = statistics.getMaximum();

                        if (maximum != null) {
                            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                            formatter.setMaximumFractionDigits(0);

                            value = formatter.format(maximum);
                        } else {
                            value = "--";
                        }

                        text = getResources().getText(R.string.chart_activity_max_text).toString();
                    } else {

                        Float average = statistics.getAverage();

                        if (average != null) {
                            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                            formatter.setMaximumFractionDigits(1);

                            value = formatter.format(average);
                        } else {
                            value = "--";
                        }

                        text = getResources().getText(R.string.average_abbr).toString();
                    }

                    // The degree sign is appended in every case, so a missing value reads "--°".
                    value += "\u00b0";

                    summarySkinTemp.setVisibility(dataSource.getChartPresentation().metrics.contains(metric) ? View.VISIBLE : View.GONE);

                    summarySkinTempValue.setText(value);
                    summarySkinTempText.setText(text);

                    summarySkinTempText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.metrics_chart_icon_skintemp, 0, 0, 0);

                    return null;
                }
            });
        }
    }

    /**
     * Only valid once dataSource is set, which onComplete checks first. The window is the
     * exercise's start and end times when the presentation has an exercise, otherwise the
     * presentation's startDate and endDate. The summarizer's result, which may be null, is
     * returned unchanged.
     */
    private EnumMap<Metric, SummaryStatistics> buildMetricSummaries() {

        EnumMap<Metric, SummaryStatistics> map = null;

        ActivityFeedExercise exercise = dataSource.getChartPresentation().getExercise();

        if (exercise != null) {

            map = ChartDataSummarizer.summarize(dataSource.getChartData(), exercise.getStartTime(), exercise.getEndTime());

        } else {

            map = ChartDataSummarizer.summarize(dataSource.getChartData(), dataSource.getChartPresentation().startDate,
                    dataSource.getChartPresentation().endDate);
        }

        return map;
    }

    /**
     * Holds a nullable average and maximum for one metric; each row shows "--" for whichever value
     * it needs when that value is null.
     */
    public static class SummaryStatistics {

        private Float average;
        private Float maximum;

        public SummaryStatistics(Float average, Float maximum) {
            this.average = average;
            this.maximum = maximum;
        }

        public final Float getAverage() {
            return average;
        }

        public final Float getMaximum() {
            return maximum;
        }
    }
}
