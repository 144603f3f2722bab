/*
 * Feed entry for a sleep period, read for the JSON type "sleep", with end time, awake duration and
 * activity id.
 */
package com.torbetec.android.basis.peak.data.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SleepFeedItem extends FeedItem {
    /**
     * Declared here because this class extends FeedItem, not ActivityFeedItem.
     */
    @JsonProperty("end_time")
    public long endTimeSeconds;

    @JsonProperty("duration_awoken")
    public int durationAwoken;

    @JsonProperty("activity_id")
    public String activityId;

    public long event_time;

}
