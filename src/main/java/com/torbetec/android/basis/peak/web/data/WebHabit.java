package com.torbetec.android.basis.peak.web.data;

import java.util.ArrayList;

/**
 * Web-service data object that contains both user-specific and
 * template-specific data.
 *
 */
public class WebHabit {

    /**
     * Values compared against goal_units.
     */
    public static final String UNITS_TIME = "time";
    public static final String UNITS_TIME_DELTA = "timedelta";

    /** Class that holds daily scoring data.
     *
     *
     */

    public static class ScoreRecord {
        /** day of the record */
        public String day;
        /** Requested score that should be performed on a habit */
        public WebHabitScore goal;
        /** How well a habit was performed - this may differ from goal (e.g. goal == 100 steps, score = 400 steps) */
        public WebHabitScore score;
        /** bit field from API */
        public int state;
    }

    public static class Goal {
        public WebHabitScore current;
        public WebHabitScore pending;
    }

    public WebHabitTemplate.Category category;
    public WebHabitTemplate.Copy copy;
    public String goal_units;
    public String goal_type;

    /**
     * Distinct from template_id.
     */
    public String id;       // user habit ID

    public int tier;
    public int quota;

    public int state;

    /**
     * Kept as strings exactly as sent by the service.
     */
    public String paused;
    public String sealed;

    public String template_id;
    public String template_name;
    public ArrayList<ScoreRecord> daily_scores;
    public Goal goal;

    public int sort_order;
}
