package com.torbetec.android.basis.peak.web.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torbetec.android.basis.peak.json.DateJsonDeserializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Data output object from the server for chart data
 *
 */
public class WebChartData implements Serializable {

    /**
     * Get optional context data that was attached to the original request
     * @return optional context data attached to the original request
     */
    public String getOptionalAttachedContextData() {
        // This string travels with the chart result so the receiver can match it to its request.
        return optionalAttachedContextData;
    }

    public void setOptionalAttachedContextData(String optionalAttachedContextData) {
        this.optionalAttachedContextData = optionalAttachedContextData;
    }

    /** Optional context data - can be any arbitrary string */
    String optionalAttachedContextData;

    /**
     * Inner output Class for chart data
     *
     */
    public static class AllMetrics implements Serializable {

        /**
         * Inner Class for chart metrics. All values are optional ("nullable")
         */
        static public class Metric implements Serializable {
            /** Average, max, min, and sum of all metric values. These may be zero when not
             * sent and are then computed from the values. See {@code recomputeMetric}
             * */
            public float avg, max, min, sum;

            /** Ordered list of metric values */
            public List<Float> values;

            public Metric() {}
            public Metric(int capacity) {
                // A zero or negative capacity gives an empty list to append to.
                if (capacity <= 0) {
                    values = new ArrayList<Float>();
                } else {
                    // A positive capacity pre-fills the list with that many null slots; appends go
                    // after them.
                    values = new ArrayList<Float>(Arrays.asList(new Float[capacity]));
                }

            }

            /**
             * Throws if values is null, as with the no-argument constructor before
             * deserialisation.
             */
            public Metric appendValue(Float theValue) {
                values.add(theValue);
                return this;
            }

            public Float valueForIndex(int index) {
                Float toRet = null;
                // Out-of-range or missing data yields null instead of throwing.
                if ((values != null) && (index >= 0) && (index < values.size())) {
                    toRet = values.get(index);
                }
                return toRet;
            }

            public Float valueForTimestamp(long timestamp, WebChartData parentData) {
                Float toRet = null;

                // A timestamp before the start gives a negative index and therefore null.
                if (parentData != null) toRet = valueForIndex(parentData.getIndexForTimestamp(timestamp));

                return toRet;
            }
        }

        /** Chart metrics - all metrics are optional ("nullable") */
        public Metric calories, gsr, heartrate, skin_temp, steps;

        public AllMetrics() {}
        /**
         * Every metric is created, so the append helpers never skip one.
         */
        public AllMetrics(int capacity) {
            calories = new Metric(capacity);
            gsr = new Metric(capacity);
            heartrate = new Metric(capacity);
            skin_temp = new Metric(capacity);
            steps = new Metric(capacity);
        }

        public int numberOfMetrics(Metric m) {
            return ((m == null) || (m.values == null)) ? 0 : m.values.size();
        }

        public AllMetrics appendCalorieValue(Number theValue) { return appendMetricValue(calories, theValue); }
        public Float calorieValueForIndex(int index) { return metricValueForIndex(calories, index); }
        public Float calorieValueForTimestamp(long timestamp, WebChartData caller) { return metricValueForTimestamp(calories, timestamp, caller); }

        public AllMetrics appendGsrValue(Number theValue) { return appendMetricValue(gsr, theValue); }
        public Float gsrValueForIndex(int index) { return metricValueForIndex(gsr, index); }
        public Float gsrValueForTimestamp(long timestamp, WebChartData caller) { return metricValueForTimestamp(gsr, timestamp, caller); }

        public AllMetrics appendHeartrateValue(Number theValue) { return appendMetricValue(heartrate, theValue); }
        public Float heartrateValueForIndex(int index) { return metricValueForIndex(heartrate, index); }
        public Float heartrateValueForTimestamp(long timestamp, WebChartData caller) { return metricValueForTimestamp(heartrate, timestamp, caller); }

        public AllMetrics appendSkintempValue(Number theValue) { return appendMetricValue(skin_temp, theValue); }
        public Float skintempValueForIndex(int index) { return metricValueForIndex(skin_temp, index); }
        public Float skintempValueForTimestamp(long timestamp, WebChartData caller) { return metricValueForTimestamp(skin_temp, timestamp, caller); }

        public AllMetrics appendStepsValue(Number theValue) { return appendMetricValue(steps, theValue); }
        public Float stepsValueForIndex(int index) { return metricValueForIndex(steps, index); }
        public Float stepsValueForTimestamp(long timestamp, WebChartData caller) { return metricValueForTimestamp(steps, timestamp, caller); }

        private Float metricValueForIndex(Metric m, int index) {return m != null ? m.valueForIndex(index) : null; }
        private Float metricValueForTimestamp(Metric m, long timestamp, WebChartData c) {return m != null ? m.valueForTimestamp(timestamp, c) : null; }
        /**
         * A null number is stored as a null slot so indices stay aligned with timestamps.
         */
        private AllMetrics appendMetricValue(Metric m, Number theValue) {
            if (m != null) {
                Float toAdd = null;
                if (theValue != null) toAdd = theValue.floatValue();
                m.appendValue(toAdd);
            }

            return this;
        }

        /**
         * Appends a gap sample to every present metric to keep all series the same length.
         */
        public AllMetrics appendNullToAll() {
            if (calories != null) calories.appendValue(null);
            if (gsr != null) gsr.appendValue(null);
            if (heartrate != null) heartrate.appendValue(null);
            if (skin_temp != null) skin_temp.appendValue(null);
            if (steps != null) steps.appendValue(null);

            return this;
        }
    }

    /** Chart metrics - none of these values are guaranteed to exist */
    public AllMetrics metrics;

    /** Interval (time chunk) the data is for */
    public int interval;

    /** Start time of the first data point */
    @JsonDeserialize(using=DateJsonDeserializer.class)
    public Date starttime;

    /** End time of the last data point */
    @JsonDeserialize(using=DateJsonDeserializer.class)
    public Date endtime;

    public double latitude;

    public double longitude;

    /**
     * Computes Min, Max, Sum and Average values that are still zero from the metric values
     */
    private void recomputeMetric(AllMetrics.Metric m) {
        if (m != null) {
            // Runs only if at least one stat is exactly zero; nonzero stats from the server are
            // kept.
            if ((m.values != null) && ((Float.compare(0f, m.avg) == 0) ||
            (Float.compare(0f, m.sum) == 0) ||
            (Float.compare(0f, m.min) == 0) ||
            (Float.compare(0f, m.max) == 0))) {
                float min = Float.MAX_VALUE;
                // Float.MIN_VALUE is the smallest positive float, not the most negative one, so
                // all-negative data leaves max at that value.
                float max = Float.MIN_VALUE;
                float avg = 0f;
                float sum = 0f;
                int count = 0;

                for (Float f : m.values) {
                    if (f != null) {
                        sum += f;
                        count++;
                        if (f > max) max = f;
                        if (f < min) min = f;
                    }
                }

                avg = (count > 0) ? sum / count : avg;

                m.sum = Float.compare(0f, m.sum) == 0 ? sum : m.sum;
                m.max = Float.compare(0f, m.max) == 0 ? max : m.max;
                m.min = Float.compare(0f, m.min) == 0 ? min : m.min;
                // Avg stays zero when there are no non-null values; min and max then keep their
                // sentinel values.
                m.avg = Float.compare(0f, m.avg) == 0 && (count > 0) ? avg : m.avg;
            }
        }
    }

    /**
     * Fills in the zero stats on each call before returning the same metrics object.
     */
    public AllMetrics getAllMetrics() {
        AllMetrics toRet = null;

        if (metrics != null) {
            recomputeMetric(metrics.calories);
            recomputeMetric(metrics.gsr);
            recomputeMetric(metrics.heartrate);
            recomputeMetric(metrics.skin_temp);
            recomputeMetric(metrics.steps);

            toRet = metrics;
        }

        return toRet;
    }

    public WebChartData() {}

    /**
     * Base constructor
     * @param startTime start time (timestamp)
     * @param endTime end time (timestamp)
     * @param theInterval interval of chart data
     */
    public WebChartData(long startTime, long endTime, int theInterval) {
        // Timestamps here are in milliseconds; the interval is in seconds.
        starttime = new Date(startTime);
        endtime = new Date(endTime);
        interval = theInterval;
        // Capacity zero gives empty, non-null lists for appending.
        metrics = new AllMetrics(0);
    }

    /**
     * Duration in seconds, computed as {@code interval * number of points}
     * @return duration
     */
    public long getDurationSecs() {return interval * numberOfSamples();}

    /**
     * Number of samples in the first non-null metric, or 0 if ALL metrics are null
     * @return number of samples or 0
     */
    public int numberOfSamples() {
        // Assumes metrics is non-null and the chosen metric's values list is non-null.
        return
                metrics.calories != null ? metrics.calories.values.size() :
                        metrics.gsr != null ? metrics.gsr.values.size() :
                                metrics.heartrate != null ? metrics.heartrate.values.size() :
                                        metrics.skin_temp != null ? metrics.skin_temp.values.size() :
                                                metrics.steps != null ? metrics.steps.values.size() : 0;
    }

    /**
     * Greatest Number of samples, or '0' if all metrics are null or empty - USE WITH CAUTION!
     * @return number of values in the Metric that has the greatest number of values
     */
    public int greatestNumberOfSamples() {
        // Safe for null metrics or lists through numberOfMetrics, but metrics itself must be
        // non-null.
        return Math.max(metrics.numberOfMetrics(metrics.steps),
                Math.max(metrics.numberOfMetrics(metrics.skin_temp),
                        Math.max(metrics.numberOfMetrics(metrics.heartrate),
                                Math.max(metrics.numberOfMetrics(metrics.calories), metrics.numberOfMetrics(metrics.gsr)))));
    }

    /**
     * Get timestamp at specified index
     * @param index of data
     * @return timestamp for index, relative to the epoch
     */
    public long getTimestamp(int index) {
        // The product is long arithmetic, so large interval times index values stay exact;
        // e.g. 60 * 10 * 1000 = 600000 is added to the start.
        return starttime.getTime() + ((long) interval * index * 1000L);
    }

    /**
     * Get index for timestamp
     * @param timestamp to grab index for
     * @return index
     */
    public int getIndexForTimestamp(long timestamp) {
        // Floors, so any time inside a sample's interval maps to that sample, e.g. start+90s with
        // interval 60 gives 1.
        return (int) Math.floor(((double) timestamp - (double) starttime.getTime()) / (interval * 1000.0));
    }

}
