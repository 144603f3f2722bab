/*
 * Immutable description shared by habits of one kind: its identity, Habit.Type, display texts, and
 * the step and limits that Habit uses when changing a pending goal. Habit reads the type through
 * getType, steps by getGoalStep and compares against getGoalMin and getGoalMax.
 */
package com.torbetec.android.basis.peak.data.ui;

import java.io.Serializable;

public class HabitTemplate implements Serializable {
    
    private final String id;
    private final Habit.Type type;
    private final String title;
    private final String shortDescription;
    private final String longDescription;
    /**
     * Added or subtracted as-is: as a plain number for numeric goals, and as minutes for the two
     * clock types.
     */
    private final int goalStep;
    /**
     * Read by Habit through toString as a float, so its text must parse as a number for any habit
     * whose pending goal is compared against it.
     */
    private final Comparable goalMin;
    private final Comparable goalMax;

    public HabitTemplate(String id, Habit.Type type, String title, String shortDescription, String longDescription,
        int goalStep, Comparable goalMin, Comparable goalMax) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.goalStep = goalStep;
        this.goalMin = goalMin;
        this.goalMax = goalMax;
    }

    public String getId() {
        return id;
    }

    public Habit.Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public int getGoalStep() {
        return goalStep;
    }

    public Comparable getGoalMin() {
        return goalMin;
    }

    public Comparable getGoalMax() {
        return goalMax;
    }
}
