package com.torbetec.android.basis.peak.web.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Data object representing activity (e.g. sleep) data from the cloud service.
 */
public class WebActivityContent {


    public static class MetricSummary {
        public String type;
        public int durationMin;
        public int sleepPercent;
        public int count;

        /**
         * Private so callers pick either the duration form or the count form; the count stays 1
         * for duration summaries.
         */
        private MetricSummary(String type, int durationMin, int sleepPercent, int count) {
            this.type = type;
            this.sleepPercent = sleepPercent;
            this.durationMin = durationMin;
            this.count = count;
        }

        public MetricSummary(String type, int durationMin, int sleepPercent) {
            this(type, durationMin, sleepPercent, 1);
        }

        /**
         * Count-only summaries, such as toss-and-turn or interruptions, carry zero duration and
         * zero percent.
         */
        public MetricSummary(String type, int count) {
            this(type, 0, 0, count);
        }

    }


    public static class SleepEvent {
        public String type;
        public WebDateTime time;
    }

    public static class SleepStage {
        public String type;
        public int minutes;
        public WebDateTime start_time;  // Date time stamp
        public WebDateTime end_time;    // Date time stamp
    }

    public static class Sleep {
        public int interruptions;
        public int interruption_minutes;
        public int toss_and_turn;
        public int quality;
        public int deep_minutes;
        public int light_minutes;
        public int rem_minutes;
        public int unknown_minutes;
    }

    public static class SleepActivity {
        public String type;
        public int version;
        public long actual_seconds;   // duration in seconds
        public WebDateTime start_time;  // Date time stamp
        public WebDateTime end_time;    // Date time stamp
        public Sleep sleep;
        public ArrayList<SleepStage> stages;
        public ArrayList<SleepEvent> events;
        public String state;

        // Cache of hashmap of type: metric summary
        private HashMap<String, MetricSummary> mMetricSummaries = null;

        /**
         * Floors partial minutes, for example 179 seconds gives 2.
         */
        public int activityDurationMinutes() {
            return (int) Math.floor(actual_seconds / 60.0);
        }

        /**
         * Requires sleep to be non-null; the four stage minutes make up the total used for
         * percentages.
         */
        public int sleepDurationMinutes() {
            return sleep.rem_minutes + sleep.deep_minutes + sleep.light_minutes + sleep.unknown_minutes;
        }

        /**
         * Builds the map once and caches it; later changes to sleep are not reflected until the
         * cache is cleared.
         */
        private void CalculateMetricSummaries() {

            int totalSleep = sleepDurationMinutes();

            // 'Keep the total the same' calculation
            // All values have to round to integers UNLESS there are leftovers (i.e. primary
            // integer rounded value < 100%). In that case, greedily pick the metrics with
            // the greatest remainders for the first iterations of rounding to up - for example,
            // if there are 4 metrics and there is one leftover, the metric with the top integer
            // remainder will be rounded up to the next integer instead of it's floor, starting
            // the next iteration at remainder == 0

            // Default is just to floor each and let leftovers fall
            // Doubles keep enough precision to properly represent the remainders
            double remDouble = 100.0 * ((double) sleep.rem_minutes / (double) totalSleep);
            double deepDouble = 100.0 * ((double) sleep.deep_minutes / (double) totalSleep);
            double lightDouble = 100.0 * ((double) sleep.light_minutes / (double) totalSleep);
            double unknownDouble = 100.0 * ((double) sleep.unknown_minutes / (double) totalSleep);
            // Example: 33.4, 33.3, 33.3 and 0 each round down to give 99, leaving 1 leftover for
            // the largest remainder.
            int[] intPercentages = {(int) Math.floor(remDouble), (int) Math.floor(deepDouble), (int) Math.floor(lightDouble), (int) Math.floor(unknownDouble)};
            // This is never negative since each value is floored; a positive value is
            // corrected below. A zero total leaves every percentage at zero.
            int leftovers = totalSleep == 0 ? 0 : 100 - (intPercentages[0] + intPercentages[1] + intPercentages[2] + intPercentages[3]);

            if (leftovers > 0) {

                // Leftovers: Add remainders to a list, make a sorted copy of it
                // just take the first n (== leftovers) metrics from the end off the sorted
                // array and increment those in the intPercentages array
                // This will find each value in the sorted array in the non-sorted list, then
                // increment that metric in the intPercentages array to bring it to the next
                // integer

                ArrayList<Double> remainders = new ArrayList<>();
                remainders.add(remDouble - Math.floor(remDouble));
                remainders.add(deepDouble - Math.floor(deepDouble));
                remainders.add(lightDouble - Math.floor(lightDouble));
                remainders.add(unknownDouble - Math.floor(unknownDouble));
                // The sort works on a copy so the unsorted list still maps each remainder back to
                // its metric position.
                Object[] sortedRemainders = Arrays.copyOf(remainders.toArray(), 4);
                Arrays.sort(sortedRemainders);

                for (int i = 3; i >= 0; --i) {
                    // Equal remainders resolve to the first matching index, so that metric can be
                    // incremented more than once.
                    int index = remainders.indexOf(sortedRemainders[i]);
                    if (index >= 0) {
                        intPercentages[index] += 1;
                        leftovers -= 1;
                        if (leftovers == 0) {
                            break;
                        }
                    }
                }

            }

            // Keys match the type strings passed to GetMetricSummary.
            mMetricSummaries = new HashMap<String, MetricSummary>();
            mMetricSummaries.put("rem", new MetricSummary("rem", sleep.rem_minutes, intPercentages[0]));
            mMetricSummaries.put("deep", new MetricSummary("deep", sleep.deep_minutes, intPercentages[1]));
            mMetricSummaries.put("light", new MetricSummary("light", sleep.light_minutes, intPercentages[2]));
            mMetricSummaries.put("unknown", new MetricSummary("unknown", sleep.unknown_minutes, intPercentages[3]));

            mMetricSummaries.put("toss_and_turn", new MetricSummary("toss_and_turn", sleep.toss_and_turn));
            mMetricSummaries.put("interruption", new MetricSummary("interruption", sleep.interruptions));

        }

        /**
         * Get metric summary
         * @param metricType metric type to grab from values
         * @return the metric summary for the type, or null if there is none
         */
        public MetricSummary GetMetricSummary(String metricType) {
            // Lazy computation happens on first access.
            if (mMetricSummaries == null) {
                CalculateMetricSummaries();
            }
            return mMetricSummaries.get(metricType);
        }

    }

    public static class Content {
        public ArrayList<SleepActivity> activities;
    }

    public Content content;
}
