/*
 * Mirrors the cloud service's notification switches. Each kind is a field whose small class
 * carries one boolean: mobile for four kinds and email for the sleep newsletter.
 */
package com.torbetec.android.basis.peak.web.data;

/**
 *
 * Data object for cloud notifications
 */

public class WebNotifications {

    public class DailySuccess {
        public boolean mobile;
    }

    public class HabitQuotaMet {
        public boolean mobile;
    }

    public class MustDoToday {
        public boolean mobile;
    }

    public class SleepNewsleter {
        public boolean email;
    }

    public class UnlockHabit {
        public boolean mobile;
    }

    /**
     * JSON keys follow these field names, not the class names; for example DailySuccess is read
     * under daily_goal_reached.
     */
    public DailySuccess daily_goal_reached;
    public HabitQuotaMet habit_quota_met;
    public MustDoToday must_do_today;
    public SleepNewsleter sleep_newsletter;
    public UnlockHabit unlock_habit;
}
