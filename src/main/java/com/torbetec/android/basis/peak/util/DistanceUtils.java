/*
 * Turns a distance in meters into a one-decimal string with a unit label, choosing an imperial or
 * metric branch and then a unit by size. Also estimates a walked distance from a step count and a
 * height in inches.
 */
package com.torbetec.android.basis.peak.util;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;

import java.text.DecimalFormat;

public class DistanceUtils {

    public static String formatDistance(double distanceMeters, boolean showStroke) {
        // The pattern "#0.0" always prints one decimal with at least one integer digit, e.g. 0.5
        // or 12.0.
        DecimalFormat formatter = new DecimalFormat("#0.0");

        double displayDistance;
        int displayRes;

        if ("imperial".contentEquals(Global.INSTANCE.persistent.getSettingsUnits())) {

            // User selected imperial units so *display* imperial units instead of metric.

            // ex. 20 feet (meters), 20 yards (meters), 20 miles (meters)
            if (distanceMeters < 9.144) {
                // 9.144 m is 30 feet and 160.9344 m is 176 yards, a tenth of a mile. Below 30 feet
                // the distance is shown in feet, e.g. 6 m shows as 19.7.
                displayRes = R.string.feet_long;
                displayDistance = distanceMeters / 0.3048;
            } else if (distanceMeters < 160.9344) {
                displayRes = R.string.yards_long;
                displayDistance = distanceMeters / 0.9144000000000001;
            } else {
                // From a tenth of a mile up, miles are shown, e.g. 5000 m gives 3.1.
                displayRes = R.string.miles_long;
                displayDistance = distanceMeters / 1609.34;
            }

        } else {
            // ex. 20 kilometers, 20 meters
            if (distanceMeters < 100.0) {
                displayDistance = distanceMeters;
                displayRes = R.string.meters_long;
            } else {
                // At 100 m or more the value switches to kilometers, so 100 m shows as 0.1.
                displayRes = R.string.kilometers_long;
                displayDistance = distanceMeters / 1000.0;
            }
        }

        String number = formatter.format(displayDistance);
        return number + " " + Global.INSTANCE.appContext().getString(displayRes);
    }

    /**
     * Converts height to meters at 0.0254 per inch and takes 40% of it as the stride; e.g. 70
     * inches gives 0.7112 m, so 1000 steps estimate 711.2 m.
     */
    public static double estimateDistanceFromSteps(int steps, double heightInches) {
        double strideMeters = 0.0254 * heightInches * 0.4;
        return strideMeters * steps;
    }
}
