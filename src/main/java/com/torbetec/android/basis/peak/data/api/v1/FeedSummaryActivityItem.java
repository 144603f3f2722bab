/*
 * One activity from the day summary response: id, type, ISO start and end strings, duration,
 * steps, calories, heart rate, minutes, a sealed flag and, in sleepDetails, per-stage sleep
 * figures. Unknown JSON properties are ignored.
 */
package com.torbetec.android.basis.peak.data.api.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedSummaryActivityItem {

    @JsonProperty("id")
    public String activityId;

    @JsonProperty("type")
    public String activityType;

    /**
     * Times stay ISO strings here; callers parse them.
     */
    @JsonProperty("start_time")
    public String startTimeIsoString;

    @JsonProperty("end_time")
    public String endTimeIsoString;

    @JsonProperty("activity_duration")
    public float activityDuration;

    @JsonProperty("steps")
    public float steps;

    @JsonProperty("calories")
    public float calories;

    @JsonProperty("heart_rate")
    public float heartRate;

    @JsonProperty("minutes")
    public int minutes;

    /**
     * Null when the JSON has no "sleep" object.
     */
    @JsonProperty("sleep")
    public SleepSubItem sleepDetails;

    @JsonProperty("sealed")
    public boolean sealed;

    /**
     * Sleep breakdown: the share and minutes for light, deep, REM and unclassified sleep, plus
     * interruption minutes, wake count, quality score and toss-and-turn count.
     */
    public static class SleepSubItem {

        @JsonProperty("light_percent")
        public float percentLight;

        @JsonProperty("deep_percent")
        public float percentDeep;

        @JsonProperty("rem_percent")
        public float percentRem;

        @JsonProperty("unknown_percent")
        public float percentUnclassified;

        @JsonProperty("light_minutes")
        public float minutesOfLight;

        @JsonProperty("deep_minutes")
        public float minutesOfDeep;

        @JsonProperty("rem_minutes")
        public float minutesOfRem;

        @JsonProperty("interruption_minutes")
        public float minutesOfInterruptions;

        @JsonProperty("unknown_minutes")
        public int minutesOfUnclassified;

        @JsonProperty("times_awoken")
        public int timesAwoken;

        @JsonProperty("quality")
        public int qualityScore;

        @JsonProperty("toss_and_turn")
        public int tossesAndTurns;
    }
}
