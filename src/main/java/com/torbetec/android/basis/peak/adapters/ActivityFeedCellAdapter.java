/*
 * Shared base for list adapters whose rows are ActivityFeedCell views. It decides whether a row
 * shows a distance and what that text says. Subclasses call bindDistance while binding a row. It
 * either writes a value at once or starts a Google Fit request through a
 * CancellableDistanceReceiver that holds this adapter as its listener, so a later result arrives
 * in onDistanceResult. Both routes end in updateDistanceText. The distance field set through
 * setDistance is shared by every row and feeds both the receiver and the step estimate.
 */
package com.torbetec.android.basis.peak.adapters;

import android.view.View;
import android.widget.BaseAdapter;

import com.torbetec.android.basis.peak.CancellableDistanceReceiver;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.googlefit.GoogleFitUtil;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.util.DistanceUtils;
import com.torbetec.android.basis.peak.view.ActivityFeedCell;

public abstract class ActivityFeedCellAdapter extends BaseAdapter implements CancellableDistanceReceiver.DistanceListener {

    private static final String classTag = ActivityFeedCellAdapter.class.getSimpleName();

    /**
     * Shared by all rows of this adapter. Zero means unset, and while it is zero the step-based
     * estimate for walking is skipped.
     */
    private float distance = 0;

    public final void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Handles the showing & hiding of the distance text within the ActivityFeedCell.
     * Uses the different distance estimation algorithms depending on the user preference & distance
     * availability.
     */
    protected final CancellableDistanceReceiver bindDistance(ActivityFeedCell cell, ChartableActivityFeedItem item) {
        // Stays null unless a Google Fit request is started. Callers can keep the result so they
        // can cancel the request when the row is rebound.
        CancellableDistanceReceiver distanceReceiver = null;
        // When applyExercise(null) yields null, nothing below runs and the distance view keeps
        // whatever visibility it already had.
        ActivityFeedExercise exercise = item.applyExercise(null);

        if (exercise != null) {
            ExerciseType type = exercise.getType();

            // Distance is shown only when the setting is on and the exercise is running, walking
            // or biking. Every other case hides the view.
            if (PlaygroundManager.getInstance().isDistanceTrackingEnabled(cell.activityType.getContext())
                    && (type == ExerciseType.RUNNING || type == ExerciseType.WALKING || type == ExerciseType.BIKING)) {
                // Label appended in debug mode to mark how the value was obtained. Only the
                // step-estimate branch replaces it.
                String distanceToSet = "C";
                // The item's getDuration value is the starting distance. Any value other than -1
                // is shown directly, and -1 triggers the fallbacks below.
                double distance = item.getDuration();
                if (distance == -1) {


                    // On the Google Fit route the value stays -1, so the text update below hides
                    // the view until the receiver reports back.
                    if (Global.INSTANCE.persistent.isGoogleFitEnabled()) {
                        distanceReceiver = new CancellableDistanceReceiver(item, cell, this.distance, this);
                        GoogleFitUtil.requestDistance(exercise, distanceReceiver);
                    } else if (item.applyExercise(null).getType() == ExerciseType.WALKING && this.distance != 0) {
                        distance = DistanceUtils.estimateDistanceFromSteps(item.applyExercise(null).getSteps(), this.distance);
                        distanceToSet = "B";
                    } else {
                        new StringBuilder().append("cannot get distance because google fit: ")
                                .append(Global.INSTANCE.persistent.isGoogleFitEnabled()).append(" or activity type: ")
                                .append(item.applyExercise(null).getType());
                    }
                }
                cell.activityDistance.setVisibility(View.VISIBLE);
                // Runs on every path, including the async one, and hides the view again when the
                // distance is not positive, so the cell never shows text from an item it showed
                // before.
                updateDistanceText(cell, distance, distanceToSet);
            } else {


                // Hiding here keeps a recycled cell from still showing the distance of a
                // qualifying item it held before.
                cell.activityDistance.setVisibility(View.GONE);
            }
        }

        return distanceReceiver;
    }

    /**
     * Receives a distance result and updates the cell on its own thread.
     */
    @Override
    public final void onDistanceResult(final ActivityFeedCell cell, final double distance, final String label) {
        new StringBuilder().append("onDistanceResult:").append(distance);
        // post queues the update on the view's own thread, so results can be delivered from any
        // thread.
        cell.post(new Runnable() {
            @Override
            public void run() {
                updateDistanceText(cell, distance, label);
            }
        });
    }

    /**
     * Update activityCell distance text; hides it when there is no positive distance.
     */
    private static void updateDistanceText(ActivityFeedCell cell, double meters, String distanceEstimationType) {
        if (cell != null) {
            if (meters > 0) {
                cell.activityDistance.setVisibility(View.VISIBLE);
                // The text is a dash separator followed by the formatted distance. In debug mode
                // the label follows in parentheses, for example " - <formatted> (B)".
                String str = " - " + DistanceUtils.formatDistance(meters, false);
                if (Global.INSTANCE.persistent.isDebugMode()) {
                    str += " (" + distanceEstimationType + ')';
                }
                cell.activityDistance.setText(str);
            } else {
                cell.activityDistance.setVisibility(View.GONE);
            }
        }
    }
}
