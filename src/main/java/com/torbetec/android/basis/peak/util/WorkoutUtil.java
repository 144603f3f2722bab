package com.torbetec.android.basis.peak.util;

import java.util.UUID;

/**
 * Utility class for Workout operations.
 */
public class WorkoutUtil {

    /**
     * Creates and returns a new UUID based string to be used as the unique identifier
     * of a Workout.
     * @return new workout id
     */
    public static String newWorkoutId() {
        // The "workout__" prefix plus a random UUID, for example "workout__3f2a...".
        return "workout__" + UUID.randomUUID().toString();
    }
}
