/*
 * String identifiers exchanged with the server for activity types, the completed activity state
 * and sleep stages, kept together so every comparison uses one spelling.
 */
package com.torbetec.android.basis.peak.data.api;

public class ActivityConstants {
    public static final String RUN_ACTIVITY_TYPE = "run";
    public static final String WALK_ACTIVITY_TYPE = "walk";
    public static final String BIKE_ACTIVITY_TYPE = "bike";
    public static final String ACTIVE_ACTIVITY_TYPE = "moderate_activity";
    public static final String SLEEP_ACTIVITY_TYPE = "sleep";
    public static final String MANUAL_ACTIVITY_TYPE = "manual";
    public static final String CARDIO_ACTIVITY_TYPE = "cardio";
    public static final String YOGA_ACTIVITY_TYPE = "yoga";
    public static final String STRENGTH_ACTIVITY_TYPE = "strength_training";
    public static final String COMPLETE_ACTIVITY_STATE = "complete";
    public static final String LIGHT_SLEEP_STAGE = "light";
    public static final String DEEP_SLEEP_STAGE = "deep";
    public static final String REM_SLEEP_STAGE = "rem";
    public static final String INTERRUPTION_SLEEP_STAGE = "interruption";
    public static final String UNKNOWN_SLEEP_STAGE = "unknown";

    /**
     * Sport category identifiers, kept apart from the activity types above.
     */
    public static final String SWIM_TYPE = "swim";
    public static final String RACQUET_SPORTS_TYPE = "racquet_sports";
    public static final String BALL_SPORTS_TYPE = "ball_sports";
    public static final String SPEED_SPORTS_TYPE = "speed_sports";
    public static final String OUTDOORS_TYPE = "outdoors";

    /**
     * Holds only run, walk, bike, moderate_activity, sleep and manual; cardio, yoga,
     * strength_training and the sport categories are absent, so loops over this array never see
     * them.
     */
    public final static String[] ALL_ACTIVITY_TYPES = { RUN_ACTIVITY_TYPE, WALK_ACTIVITY_TYPE, BIKE_ACTIVITY_TYPE, ACTIVE_ACTIVITY_TYPE, SLEEP_ACTIVITY_TYPE, MANUAL_ACTIVITY_TYPE };
}
