/*
 * Feed entry for a timed activity, adding its end time and calories.
 */
package com.torbetec.android.basis.peak.data.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActivityFeedItem extends FeedItem {

    /**
     * Seconds, like the inherited start time.
     */
    @JsonProperty("end_time")
    public long endTimeSeconds;

    public float calories;

}
