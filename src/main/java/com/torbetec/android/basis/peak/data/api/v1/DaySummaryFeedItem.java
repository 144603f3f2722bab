/*
 * Feed entry holding one day's totals: calories, steps, sleep, activity durations, habit counts
 * and points.
 */
package com.torbetec.android.basis.peak.data.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DaySummaryFeedItem extends FeedItem {

    public int calories;
    public int steps;
    /**
     * Boxed so that an absent resting heart rate stays null instead of reading as 0.
     */
    @JsonProperty(value = "resting_heartrate")
    public Float restingHeartrate;
    public int sleep;
    /**
     * Durations missing from the JSON stay 0, because Jackson leaves unset primitive fields at
     * their default.
     */
    @JsonProperty(value = "walk_duration", required = false)
    public int walkDuration;
    @JsonProperty(value = "bike_duration", required = false)
    public int bikeDuration;
    @JsonProperty(value = "run_duration", required = false)
    public int runDuration;
    public int activity;
    @JsonProperty(value = "habits_hit")
    public int habitsHit;
    @JsonProperty(value = "habits_total")
    public int habitsTotal;
    public int points;
}
