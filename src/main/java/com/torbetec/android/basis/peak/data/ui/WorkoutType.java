/*
 * Maps each workout kind to an API name, a label string resource and two drawable icons.
 * fromApiName turns an API name back into a constant. It also accepts one legacy alias, which
 * leads to ACTIVE through a check made before the search.
 */
package com.torbetec.android.basis.peak.data.ui;

import com.torbetec.android.basis.peak.R;

public enum WorkoutType {
    /**
     * Constructor arguments in order: the API name matched by fromApiName, the label string, the
     * feed icon and the icon stored as mIconChart.
     */
    MANUAL("manual", R.string.feed_manual, R.drawable.feed_workout, R.drawable.activity_detail_icon_workout),
    RUN("run", R.string.feed_running, R.drawable.feed_running, R.drawable.activity_detail_icon_running),
    BIKE("bike", R.string.feed_biking, R.drawable.feed_cycling, R.drawable.activity_detail_icon_biking),
    STRENGTH("strength_training", R.string.feed_strength_training, R.drawable.feed_strength_training, R.drawable.activity_detail_icon_strength_training),
    YOGA("yoga", R.string.feed_yoga, R.drawable.feed_yoga, R.drawable.activity_detail_icon_yoga),
    CARDIO("cardio", R.string.feed_cardio, R.drawable.feed_cardio, R.drawable.activity_detail_icon_cardio),
    SWIM("swim", R.string.feed_swim, R.drawable.feed_swim, R.drawable.activity_detail_icon_swim),
    OUTDOORS("outdoors", R.string.feed_outdoors, R.drawable.feed_outdoors, R.drawable.activity_detail_icon_outdoors),
    ACTIVE("moderate_activity", R.string.feed_active, R.drawable.feed_activity, R.drawable.activity_detail_icon_active),
    BALL_SPORTS("ball_sports", R.string.feed_ball_sports, R.drawable.feed_ball_sports, R.drawable.activity_detail_icon_ball_sports),
    RACQUET_SPORTS("racquet_sports", R.string.feed_racquet_sports, R.drawable.feed_racquet_sports, R.drawable.activity_detail_icon_racquet_sports),
    WALK("walk", R.string.feed_walking, R.drawable.feed_walking, R.drawable.activity_detail_icon_walking),
    SPEED_SPORTS("speed_sports", R.string.feed_speed_sports, R.drawable.feed_speed_sports, R.drawable.activity_detail_icon_speed_sports);

    /**
     * An older API name with no constant of its own; fromApiName tests for it first.
     */
    public static final String LEGACY_ACTIVE_API_NAME = "medium_exertion";

    /**
     * Read directly by callers; fromApiName compares the incoming name against this field.
     */
    public String mApiName;
    public int mLabel;
    public int mIconFeed;
    public int mIconChart;

    WorkoutType(final String apiName, final int label, final int iconFeed, final int iconChart) {
        mApiName = apiName;
        mLabel = label;
        mIconFeed = iconFeed;
        mIconChart = iconChart;
    }

    /**
     * The legacy name "medium_exertion" maps to ACTIVE, whose current API name is
     * "moderate_activity". Unknown names and null return null, so callers must handle a missing
     * type. The search is linear over the constants.
     */
    public static WorkoutType fromApiName(final String apiName) {
        // This check comes before the loop because no constant carries the legacy name, so the
        // loop alone would return null for it.
        if (!LEGACY_ACTIVE_API_NAME.equals(apiName)) {
            for (WorkoutType workoutType : WorkoutType.values()) {
                // Exact, case-sensitive match, so "Run" does not find RUN.
                if (workoutType.mApiName != null &&
                        workoutType.mApiName.equals(apiName)) {
                    return workoutType;
                }
            }
            return null;
        }

        return ACTIVE;
    }
}
