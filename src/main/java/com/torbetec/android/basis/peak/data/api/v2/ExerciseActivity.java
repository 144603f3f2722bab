/*
 * Models one exercise activity's content: totals such as calories, steps, seconds and minutes, a
 * min, average and max heart rate, and lists of stages and events timed with WebDateTime.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import com.torbetec.android.basis.peak.web.data.WebDateTime;

import java.util.List;

public class ExerciseActivity {
	public Content content;

	public static class Content {
		public int actual_seconds;
		public float calories;
		public String date;
		public WebDateTime end_time;
		public List<ExerciseEvent> events;
		public HeartRate heart_rate;
		public String id;
		public int minutes;
		public boolean sealed;
		public List<ExerciseStage> stages;
		public WebDateTime start_time;
		public String state;
		public int steps;
		public String type;
		public int version;

		public static class ExerciseStage {
			public WebDateTime end_time;
			public int minutes;
			public WebDateTime start_time;
			public String type;
		}

		public static class HeartRate {
			/**
			 * Primitive floats default to 0 when unset, unlike the boxed heart-rate fields in
			 * DayResponse and Highlight.
			 */
			public float avg;
			public float max;
			public float min;
		}

		public static class ExerciseEvent {
			public WebDateTime time;
			public String type;
		}
	}
}
