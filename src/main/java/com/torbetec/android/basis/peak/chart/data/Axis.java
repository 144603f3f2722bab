/*
 * Immutable pair of lower and upper bounds of any value type.
 */
package com.torbetec.android.basis.peak.chart.data;

public class Axis<T> {

    public final T min;
    public final T max;

    public Axis(T min, T max) {
        this.min = min;
        this.max = max;
    }
}
