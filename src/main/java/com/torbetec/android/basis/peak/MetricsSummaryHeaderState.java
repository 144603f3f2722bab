/*
 * Two summary modes that toggle into each other; the static block links each to its opposite.
 */
package com.torbetec.android.basis.peak;

public enum MetricsSummaryHeaderState {
    TOTALS, AVERAGES;

    static {
        TOTALS.toggleToState = AVERAGES;
        AVERAGES.toggleToState = TOTALS;
    }

    public final MetricsSummaryHeaderState toggle() {
        return toggleToState;
    }

    private MetricsSummaryHeaderState toggleToState ;
}
