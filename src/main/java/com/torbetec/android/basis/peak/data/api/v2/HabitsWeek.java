package com.torbetec.android.basis.peak.data.api.v2;

import java.util.List;

/**
 * Habits over a week.
 */
public class HabitsWeek {
	public Content content;

	public static class Content {
		public List<Habit> habits;

		public static class Habit {
			public boolean active;
			public String id;
			public String link;
			/**
			 * An array per habit, unlike the single object in HabitsDay.
			 */
			public List<HabitResult> results; // this is an array here
			public HabitSettings settings;
			public HabitStatus status;
			public HabitTemplate template;
		}

		public static class HabitStatus {
			/**
			 * The weekly status is an object holding only this flag.
			 */
			public boolean quota_met; // the 'status' field is an object here
		}
	}
}
