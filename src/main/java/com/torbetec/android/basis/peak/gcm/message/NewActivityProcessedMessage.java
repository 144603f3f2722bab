/*
 * Plain holder of an activity type, start and end Dates and an actual duration, with a Guava
 * toString that lists all four fields for logging.
 */
package com.torbetec.android.basis.peak.gcm.message;

import com.google.common.base.MoreObjects;

import java.util.Date;

public class NewActivityProcessedMessage {
    public String type;
    public Date start_time;
    public Date end_time;
    public double actual_duration;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("start_time", start_time)
                .add("end_time", end_time)
                .add("actual_duration", actual_duration)
                .toString();
    }
}
