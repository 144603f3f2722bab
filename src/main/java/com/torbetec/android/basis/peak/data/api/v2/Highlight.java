/*
 * Models a highlight with one activity and one sleep entry, each with calories, start and end
 * times and an id; sleep adds phase percentages, interruptions and quality, while activity adds
 * steps, type and average heart rate.
 */
package com.torbetec.android.basis.peak.data.api.v2;

public class Highlight {
	public Content content;

	public static class Content {
		public Activity activity;
		public Sleep sleep;

		public static class Sleep {
			public float calories;
			public Time end_time;
			public String id;
			public SleepDetails sleep;
			public Time start_time;

			public static class SleepDetails {
				public float deep_percent;
				public int interruption_minutes;
				public int interruptions;
				public float light_percent;
				public int quality;
				public float rem_percent;
			}
		}

		public static class Activity {
			public float calories;
			public Time end_time;
			public HeartRate heart_rate;
			public String id;
			public Time start_time;
			public int steps;
			public String type;

			public static class HeartRate {
				public Float avg;
			}
		}

		public static class Time {
			public TimeZone time_zone;
			public long timestamp;

			public static class TimeZone {
				/**
				 * The zone comes as a numeric offset here, whereas DayResponse carries a zone
				 * name.
				 */
				public int offset;
			}
		}
	}
}
