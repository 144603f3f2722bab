/*
 * Models a habit template: its id, category and link, display copy strings, and goal rules with
 * bounds, step, tolerance and units.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HabitTemplate {
	public String category;
	public Copy copy;
	public HabitGoal goal;
	public String id;
	public String link;

	public static class HabitGoal {
		public String comparison;
		/**
		 * Maps the JSON key default, a Java keyword, onto this field; default, max and min stay
		 * untyped Objects.
		 */
		@JsonProperty("default")
		public Object defaultGoal;
		public Object max;
		public Object min;
		public int step;
		public int tolerance;
		public String type;
		public String units;
	}

	public static class Copy {
		public String goal_choice;
		public String justification;
		public String long_desc;
		public String requirement;
		public String short_desc;
		public String status_preface;
		public String title;
	}
}
