/*
 * Computes per-metric summary figures for the chart samples that fall inside a time window.
 * summarize first scans the sample timestamps to find one index range. It then cuts every metric's
 * value list with that same range. Each slice goes to Lists.reduce with a starting value and one
 * of three reducers: one counts non-null samples, one sums while skipping nulls, and one keeps the
 * largest value. The figures are collected into an EnumMap keyed by Metric.
 */
package com.torbetec.android.basis.peak;

import com.torbetec.android.basis.peak.data.ui.Metric;
import com.torbetec.android.basis.peak.fragments.ChartSummaryMetricsFragment;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.Reducer;
import com.torbetec.android.basis.peak.web.data.WebChartData;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;

public class ChartDataSummarizer {

    /**
     * Returns null, not an empty map, when any argument is null. Every metric list must hold at
     * least numberOfSamples values, or subList throws IndexOutOfBoundsException.
     */
    public static EnumMap<Metric, ChartSummaryMetricsFragment.SummaryStatistics> summarize(WebChartData data, Date start, Date end) {
        if(data == null || start == null || end == null) {
            return null;
        }

        int startIndex = 0;
        int endIndex = data.numberOfSamples();

        EnumMap<Metric, ChartSummaryMetricsFragment.SummaryStatistics> result =
                new EnumMap<Metric, ChartSummaryMetricsFragment.SummaryStatistics>(Metric.class);

        // startIndex ends on the last sample at or before start, and endIndex on the first sample
        // at or after end. That end sample is excluded by subList. Example: timestamps
        // 100,200,300,400 with start 250 and end 350 give startIndex 1 and endIndex 3, so the
        // slice holds the samples at 200 and 300. If no sample reaches end, the slice runs to the
        // last sample.
        for(int i = 0; i < data.numberOfSamples(); i++) {
            long ts = data.getTimestamp(i);
            if(ts <= start.getTime()) {
                startIndex = i;
            }
            if(ts >= end.getTime()) {
                endIndex = i;
                break;
            }
        }

        List<Float> hr = data.metrics.heartrate.values.subList(startIndex, endIndex);
        // Counts only non-null samples, so gaps in the data do not lower the average.
        int hrCount = Lists.reduce(new NonNullFloatCounter(), 0, hr);
        Float hrSum = Lists.reduce(new NullSafeFloatSummer(), null, hr);

        // A non-null sum means at least one non-null sample, so hrCount is at least 1 here.
        // Example: [60, null, 80] gives count 2, sum 140, average 70 and max 80. An empty or
        // all-null slice leaves every figure null.
        Float hrAvg = hrSum == null ? null : hrSum / hrCount;
        Float hrMax = Lists.reduce(new NullSafeMax(), null, hr);

        ChartSummaryMetricsFragment.SummaryStatistics hrStats = new ChartSummaryMetricsFragment.SummaryStatistics(hrAvg, hrMax);

        result.put(Metric.Heartrate, hrStats);


        List<Float> sysSteps = data.metrics.steps.values.subList(startIndex, endIndex);
        int stepsCount = Lists.reduce(new NonNullFloatCounter(), 0, sysSteps);
        Float stepsSum = Lists.reduce(new NullSafeFloatSummer(), null, sysSteps);

        Float stepsAvg = stepsSum == null ? null : stepsSum / stepsCount;

        // For steps, the second figure passed is the total over the window, where heart rate
        // passes the maximum.
        ChartSummaryMetricsFragment.SummaryStatistics stepsStats = new ChartSummaryMetricsFragment.SummaryStatistics(stepsAvg, stepsSum);

        result.put(Metric.Steps, stepsStats);

        List<Float> calories = data.metrics.calories.values.subList(startIndex, endIndex);
        int calorieCount = Lists.reduce(new NonNullFloatCounter(), 0, calories);
        Float caloriesSum = Lists.reduce(new NullSafeFloatSummer(), null, calories);

        Float calorieAvg = caloriesSum == null ? null : caloriesSum / calorieCount;

        // Calories also pair the average with the total.
        ChartSummaryMetricsFragment.SummaryStatistics caloryStats = new ChartSummaryMetricsFragment.SummaryStatistics(calorieAvg, caloriesSum);

        result.put(Metric.Calories, caloryStats);

        List<Float> skinTemp = data.metrics.skin_temp.values.subList(startIndex, endIndex);
        int skinTempCount = Lists.reduce(new NonNullFloatCounter(), 0, skinTemp);
        Float skinTempSum = Lists.reduce(new NullSafeFloatSummer(), null, skinTemp);

        Float skinTempAvg = skinTempSum == null ? null : skinTempSum / skinTempCount;
        Float skinTempMax = Lists.reduce(new NullSafeMax(), null, skinTemp);

        // Skin temperature pairs the average with the maximum, like heart rate.
        ChartSummaryMetricsFragment.SummaryStatistics skinTempStats = new ChartSummaryMetricsFragment.SummaryStatistics(skinTempAvg, skinTempMax);

        result.put(Metric.SkinTemp, skinTempStats);

        List<Float> gsr = data.metrics.gsr.values.subList(startIndex, endIndex);
        int gsrCount = Lists.reduce(new NonNullFloatCounter(), 0, gsr);
        Float gsrSum = Lists.reduce(new NullSafeFloatSummer(), null, gsr);

        Float gsrAvg = gsrSum == null ? null : gsrSum / gsrCount;

        // GSR pairs the average with the total.
        ChartSummaryMetricsFragment.SummaryStatistics gsrStats = new ChartSummaryMetricsFragment.SummaryStatistics(gsrAvg, gsrSum);
        result.put(Metric.Gsr, gsrStats);

        return result;
    }

    /**
     * Takes the value so far and the next element; null elements are passed over and never replace
     * a value.
     */
    private static class NullSafeMax implements Reducer<Float, Float> {
        @Override
        public final Float reduce(Float first, Float second) {
            if(first != null) {
                return (second != null) ? Math.max(first, second) : first;
            } else {
                // no accumulated value yet, so the current element becomes the result
                return second;
            }
        }
    }

    /**
     * Starts from null, so a slice with no non-null values sums to null rather than 0, and the
     * caller uses that null to skip the average.
     */
    private static class NullSafeFloatSummer implements Reducer<Float, Float> {
        @Override
        public final Float reduce(Float f1, Float f2) {
            if(f1 != null) {
                return (f2 != null) ? f1 + f2 : f1;
            } else {
                // no accumulated value yet, so the current element becomes the result
                return f2;
            }
        }
    }

    /**
     * The running count starts at the caller's 0 and is unboxed, so the starting value must not be
     * null.
     */
    private static class NonNullFloatCounter implements Reducer<Float, Integer> {
        @Override
        public final Integer reduce(Integer count, Float f) {
            return (f == null) ? count : count + 1;
        }
    }
}
