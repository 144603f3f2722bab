/*
 * Models one sleep activity, shaped like ExerciseActivity with the same totals, heart rate, stages
 * and events. It adds a sleep block that splits the sleep into deep, light, REM and unknown
 * minutes and percentages, along with interruptions, a toss-and-turn count and quality.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import com.torbetec.android.basis.peak.web.data.WebDateTime;

import java.util.List;

public class SleepActivity {
	public Content content;

	public static class Content {
		public int actual_seconds;
		public float calories;
		public String date;
		public WebDateTime end_time;
		public List<SleepEvent> events;
		public HeartRate heart_rate;
		public String id;
		public int minutes;
		public boolean sealed;
		public Sleep sleep;
		public List<SleepStage> stages;
		public WebDateTime start_time;
		public String state;
		public String type;
		public int version;

		public static class SleepStage {
			public WebDateTime end_time;
			public int minutes;
			public WebDateTime start_time;
			public String type;
		}

		/**
		 * Each phase has both an int minute count and a float percent, and each is read
		 * independently.
		 */
		public static class Sleep {
			public int deep_minutes;
			public float deep_percent;
			public int interruption_minutes;
			public int interruptions;
			public int light_minutes;
			public float light_percent;
			public int quality;
			public int rem_minutes;
			public float rem_percent;
			public int toss_and_turn;
			public int unknown_minutes;
			public float unknown_percent;
		}

		public static class HeartRate {
			public float avg;
			public float max;
			public float min;
		}

		public static class SleepEvent {
			public WebDateTime time;
			public String type;
		}
	}
}
