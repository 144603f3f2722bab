/*
 * Represents a four-part firmware version whose parts must each fit in one byte, and packs
 * versions into a long with one byte per part, major in the highest byte. The constructor and
 * encode both run validate, which logs to Crashlytics and then throws for any part outside 0 to
 * 255. The packed value from toLong or encode is what isBelowThreshold compares and what format
 * turns back into dotted text.
 */
package com.torbetec.android.ble;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;

public class FirmwareVersion {
    private static long majorFactor = (long) Math.pow(2,24);
    private static long minorFactor = (long) Math.pow(2,16);
    private static long patchFactor = (long) Math.pow(2,8);

    /**
     * This field must stay declared after the three factors, because static fields initialise in
     * textual order and an earlier placement would multiply by zero. Its value is 2^24 + 5 * 2^16
     * = 17104896, which format prints as 1.5.0.0.
     */
    private static long limit = encode(1,5,0,0);

    public final int major;
    public final int minor;
    private int patch;
    private int build;

    public static boolean isBelowThreshold(long version) {
        // A packed value of 0 never counts as below the limit.
        return version != 0 && version < limit;
    }

    /**
     * The parameters run from the least to the most significant part, the reverse of the order
     * encode takes.
     */
    public FirmwareVersion(int build, int patch, int minor, int major) {
        validate(build, patch, minor, major);

        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    private static void validate(int build, int patch, int minor, int major) {
        Range<Integer> valueRange = Range.closed(0, 0xFF);
        if (!valueRange.containsAll(Ints.asList(build, patch, minor, major))) {
            IllegalArgumentException iae = new IllegalArgumentException("version outside range " + major + "." + minor + "." + patch + "." + build);
            Crashlytics.logException(iae);
            throw iae;
        }
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d.%d",
                (major & 0xff), (minor & 0xff), (patch & 0xff), (build & 0xff));
    }

    public final long toLong() {
        return major * majorFactor
                + minor * minorFactor
                + patch * patchFactor
                + build;
    }

    public static long encode(int major, int minor, int patch, int build) {
        int revision = 0;
        // the major part is always encoded as 1 and the build part as 0
        major = 1;
        validate(revision, patch, minor, major);

        return major * majorFactor
                + minor * minorFactor
                + patch * patchFactor;
    }

    public static String format(long version) {
        return new StringBuffer()
                .append((version / majorFactor))
                .append(".")
                .append((version % majorFactor) / minorFactor)
                .append(".")
                .append((version % minorFactor) / patchFactor)
                .append(".")
                .append((version % patchFactor))
                .toString();
    }
}
