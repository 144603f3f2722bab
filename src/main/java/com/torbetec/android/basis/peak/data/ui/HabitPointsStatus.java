/*
 * Holds a habit points state with the current points and, for NEEDS_POINTS, how many points are
 * still needed. enumerate passes only the values each state uses to the matching visitor method.
 */
package com.torbetec.android.basis.peak.data.ui;

import java.io.Serializable;

public class HabitPointsStatus implements Serializable {

    private final State state;
    private final int currentPoints;
    private final Integer pointsToGoForNextHabit;

    public HabitPointsStatus(State state, int currentPoints, Integer pointsToGoForNextHabit) {
        this.state = state;
        this.currentPoints = currentPoints;
        this.pointsToGoForNextHabit = pointsToGoForNextHabit;
    }

    /**
     * If pointsToGoForNextHabit is null in the NEEDS_POINTS state, it is auto-unboxed to int and
     * throws NullPointerException. The default branch returns null for any State constant that has
     * no case.
     */
    public <T> T enumerate(StateEnumeration<T> enumeration) {
        switch (state) {
            case NEEDS_POINTS:
                return enumeration.needsPoints(currentPoints, pointsToGoForNextHabit);
            case HABITS_AVAILABLE:
                return enumeration.habitsAvailable(currentPoints);
            case ALL_HABITS_UNLOCKED:
                return enumeration.allHabitsUnlocked(currentPoints);
            default:
                return null;
        }
    }
    public State getState() {
        return state;
    }

    /**
     * One method per State, each receiving only the numbers that state carries.
     */
    public static interface StateEnumeration<T> {
        public T needsPoints(int currentPoints, int pointsToGoForNextHabit);

        public T habitsAvailable(int currentPoints);

        public T allHabitsUnlocked(int currentPoints);
    }

    public enum State {

        NEEDS_POINTS,
        HABITS_AVAILABLE,
        ALL_HABITS_UNLOCKED;
    }
}
