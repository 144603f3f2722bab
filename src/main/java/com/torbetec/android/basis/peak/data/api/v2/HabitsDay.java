/*
 * Models a day's habit list, pairing each habit with its settings, its template and a single
 * result object.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import java.util.List;

public class HabitsDay {
	public Content content;

	public static class Content {
		public List<Habit> habits;

		public static class Habit {
			public boolean active;
			public String id;
			public String link;
			public HabitResult results;// this is just an object here
			public HabitSettings settings;
			public HabitTemplate template;
		}
	}
}
