/*
 * Jackson target for a list of days, each with an ISO date string, a summary of steps, resting
 * heart rate and calories, and the day's activities.
 */
package com.torbetec.android.basis.peak.data.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FeedAndDaySummaryResponse {

    @JsonProperty("content")
    public List<FeedSummaryResponseItem> content;

    public static class FeedSummaryResponseItem {

        /**
         * Kept as a string; parsing the date is left to callers.
         */
        @JsonProperty("day")
        public String dayDateIsoString;

        @JsonProperty("summary")
        public Summary summary;

        @JsonProperty("activities")
        public List<FeedSummaryActivityItem> activities;

        public static class Summary {

            @JsonProperty("day")
            public String dayDateIsoString;

            @JsonProperty("steps")
            public float steps;

            @JsonProperty("resting_heart_rate")
            public float restingHeartRate;

            @JsonProperty("calories")
            public float calories;

            @JsonProperty("sealed")
            public boolean sealed;
        }
    }

}
