/*
 * Receives a distance result for one activity feed item and, unless cancelled, stores a distance
 * on the item and reports it to a listener with a one-letter source code. Result code 1 with a
 * bundle flagged as found gives the Google Fit distance. Failing that, a walking item's distance
 * is estimated from its steps and the step length; otherwise -1.0 is reported. cancel() makes
 * later results be ignored and drops the references to the item, cell and listener.
 */
package com.torbetec.android.basis.peak;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.DistanceUtils;
import com.torbetec.android.basis.peak.view.ActivityFeedCell;

@SuppressLint("ParcelCreator")
public class CancellableDistanceReceiver extends ResultReceiver {

    private ActivityFeedCell cell;
    private ChartableActivityFeedItem item;
    private DistanceListener listener;
    private boolean cancelled = false;
    private final float stepLength;

    public CancellableDistanceReceiver(ChartableActivityFeedItem item, ActivityFeedCell cell, float stepLength, DistanceListener listener) {

        // With no Handler, onReceiveResult runs on the thread that sends the result instead of
        // being posted to a looper.
        super(null);
        this.item = item;
        this.cell = cell;
        this.stepLength = stepLength;
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        if (!cancelled) {
            boolean result = resultCode == 1;
            boolean found = (resultData != null) && resultData.getBoolean("GOOGLE_FIT_DISTANCE_DATA_FOUND");
            String distanceType = "U"; // unknown

            // -1.0 marks that no distance has been found yet. For example, result code 0 for a
            // walking item gives the step estimate with "B", and for any other type it gives -1.0
            // with "U".
            double distance = -1.0;
            if (result && found) {
                distance = resultData.getFloat("GOOGLE_FIT_DISTANCE_RESULT");
                distanceType = "G"; // GoogleFit
                new StringBuilder("distance from fit:").append(distance);
            }

            if (distance == -1.0  && item != null && item.applyExercise(null).getType() == ExerciseType.WALKING) {
                distance = DistanceUtils.estimateDistanceFromSteps(item.applyExercise(null).getSteps(), stepLength);
                distanceType = "B"; // estimated from steps
                new StringBuilder("distance without google fit:").append(distance);
            }

            item.setDuration(distance);
            listener.onDistanceResult(cell, distance, distanceType);
        }
    }

    /**
     * Only sets the flag and clears the fields; a result arriving afterwards is dropped by the
     * check in onReceiveResult.
     */
    public final void cancel() {

        cancelled = true;
        // remove all references
        this.item = null;
        this.cell = null;
        this.listener = null;
    }

    public interface DistanceListener {
        void onDistanceResult(ActivityFeedCell cell, double dist, String distType);
    }

    // Private

    private static final String TAG = CancellableDistanceReceiver.class.getName();
}
