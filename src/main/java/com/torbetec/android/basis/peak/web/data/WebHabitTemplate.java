/*
 * A habit template as sent by the cloud service. It bundles category tags, display text, the
 * user's own instance of the habit and goal criteria. String constants name category ids and
 * template names. getGoalOptions expands the criteria into every goal a user can choose. It starts
 * at goal_min and adds goal_step until goal_max is passed, using WebHabitScore's clone, add and
 * compareTo, so it works the same for numeric and clock goals.
 */
package com.torbetec.android.basis.peak.web.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Template for habit
 *
 */
public class WebHabitTemplate {

    /** Class that contains category data
     *
     *
     */

    public static class Category {

        /** Id for exercise habits */
        public static final String EXERCISE = "activity";

        /** Id for all sleep habits */
        public static final String SLEEP = "sleep";

        /** Id for Awareness habit */
        public static final String AWARENESS = "awareness";

        /** Render fields*/
        public String primary, render_as;
        /** Category for habit */
        public ArrayList<String> tags;
    }

    /** Class that contains text properties
     *
     *
     */

    public static class Copy {
        public String title;
        public String justification;
        public String requirement;
        public String long_desc;
        public String goal_choice;
        public String status_preface;
        public String short_desc;
    }

    /** Class that contains user properties of the habit
     *
     *
     */

    public static class UserHabit {
        public String id;
        public int tier;
        public String paused;
    }

    /** Class that contains criteria for the habit
     *
     *
     */
    public static class Criteria {
        /**
         * These are built through WebHabitScore.factory, so each may be a FloatScore or a
         * ClockScore depending on the JSON shape.
         */
        public WebHabitScore goal_max;
        public WebHabitScore goal_min;
        public WebHabitScore goal;
        public Float goal_step;
        /**
         * The JSON key "default" is a Java keyword, so it is mapped onto this field by name.
         */
        @JsonProperty("default") public WebHabitScore defaultValue;
    }

    public static final String STEPS_PER_DAY = "steps_per_day";
    public static final String RUN = "run";
    public static final String BIKE_RIDE = "bike_ride";
    public static final String MORNING_STROLL = "morning_stroll";
    public static final String AFTERNOON_STROLL = "afternoon_stroll";
    public static final String EVENING_STROLL = "evening_stroll";
    public static final String WEAR = "wear_and_sync_full_time";
    public static final String MORE_DAY_ACTIVITY = "more_day_activity";
    public static final String BURN_MORE_CALORIES = "burn_more_calories";
    public static final String HABIT_REDUCE_INACTIVITY = "reduce_inactivity";
    public static final String MORE_NIGHT_SLEEP = "more_night_sleep";
    public static final String CONSISTENT_BEDTIME = "consistent_bedtime";
    public static final String REGULAR_RISING = "regular_rising";
    public static final String NEW_HABIT_WALK = "new_habit_walk";

    public UserHabit user_habit;

    public Category category;

    /** Title of the habit */
    public String title;

    public Copy copy;
    public String goal_type;

    public String name;

    public Criteria criteria;

    /** Habit unit type ({@link WebHabit}) */
    public String goal_units;

    /**
     * Example: goal_min 8000, goal_step 1000 and goal_max 10000 give 8000, 9000 and 10000. For
     * clock goals, 22:00 to 23:00 with a step of 30 gives 22:00, 22:30 and 23:00.
     */
    public WebHabitScore[] getGoalOptions() {
        ArrayList<WebHabitScore> options = new ArrayList<>();
        // Stepping works on a clone so that add never changes criteria.goal_min itself.
        WebHabitScore loop = criteria.goal_min.clone();
        while (loop.compareTo(criteria.goal_max) <= 0) {
            // A copy is stored because loop is changed by add right after this.
            options.add(loop.clone());
            loop.add(criteria.goal_step);
        }
        return options.toArray(new WebHabitScore[options.size()]);
    }

    public boolean active;
}
