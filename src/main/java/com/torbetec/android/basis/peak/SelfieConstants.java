/*
 * Holds a fixed table of eight descending integer thresholds as one static array.
 */
package com.torbetec.android.basis.peak;

public class SelfieConstants {
    public static final int[] thresholds = new int[] {
        21 - 1,
        18 - 1,
        15 - 1,
        12 - 1,
        9 - 1,
        6 - 1,
        3,
        0};
}
