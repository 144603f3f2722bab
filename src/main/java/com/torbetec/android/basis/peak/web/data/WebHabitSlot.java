package com.torbetec.android.basis.peak.web.data;

/**
 * The habit objects as they come back from the web service, plus the slot ID.
 * The data itself is contained in the WebHabit object, while the WebHabitSlot
 * holds the position of the habit
 */
public class WebHabitSlot {
    /** Position of this habit */
    public int index;
    /** The actual content of the habit */
    public WebHabit habit;
    /**
     * Slot ID of the habit.
     */
    public String id;

    public String getTitle() {
        // Throws if habit or copy is null.
        return habit.copy.title;
    }

    public String getJustification() {
        return habit.copy.justification;
    }

    public String getRequirement() {
        return habit.copy.requirement;
    }

    public WebHabitScore getDailyScore(int dayIndex) {
        // Throws if dayIndex is outside daily_scores.
        return habit.daily_scores.get(dayIndex).score;
    }

    protected int getState(int dayIndex) {
        return habit.daily_scores.get(dayIndex).state;
    }

    // True if the lowest bit of that day's state is set
    public boolean isHabitPerformed(int dayIndex) {
        // Other bits of the state are ignored.
        return (getState(dayIndex) & 1) > 0;
    }
}
