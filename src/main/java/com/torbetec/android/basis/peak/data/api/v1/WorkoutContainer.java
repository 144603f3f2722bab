package com.torbetec.android.basis.peak.data.api.v1;

import com.torbetec.android.basis.peak.realm.Workout;

import java.util.List;

/**
 * A top level data object holding a list of workouts
 */
public class WorkoutContainer {
    /**
     * Null when the source JSON has no workouts key.
     */
    public List<Workout> workouts;
}
