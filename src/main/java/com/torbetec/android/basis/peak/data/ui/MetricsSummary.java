package com.torbetec.android.basis.peak.data.ui;

import java.util.Date;

/**
 * One day's totals: resting heart rate (the value, null when unknown), steps (primary count) and
 * calories (secondary count).
 */
public class MetricsSummary {

    private final Date date;
    private final int calories;
    private final int steps;
    private final Float restingHeartRate;

    public MetricsSummary(Date date, int calories, int steps, Float restingHeartRate) {
        this.date = date;
        this.calories = calories;
        this.steps = steps;
        this.restingHeartRate = restingHeartRate;
    }

    public Date getDate() {
        return date;
    }

    public Float getValue() {
        return restingHeartRate;
    }

    public int getPrimaryCount() {
        return steps;
    }

    public int getSecondaryCount() {
        return calories;
    }
}
