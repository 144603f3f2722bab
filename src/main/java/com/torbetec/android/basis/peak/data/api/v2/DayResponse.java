/*
 * Models one day's data: a date string, a summary of game points and daily metrics, and a feed of
 * items. Jackson picks each feed item's concrete class from its category property, so activity,
 * habit and location entries land in separate subclasses that share the category and type fields.
 * Unknown properties on feed items are ignored instead of failing the read.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

public class DayResponse {
	public Content content;

	public static class Content {
		public String date;
		public List<FeedItem> feed;
		public Summary summary;

		public static class Summary {
			public Game game;
			public Metrics metrics;

			public static class Game {
				public int points_earned;
			}

			public static class Metrics {
				public int calories;
				/**
				 * Boxed so a missing or null value stays null instead of becoming 0.
				 */
				public Float resting_heart_rate;
				public boolean sealed;
				public int steps;
			}
		}

		// the concrete feed item type is chosen by the "category" property
		@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "category", visible = true)
		@JsonSubTypes({@JsonSubTypes.Type(value = ActivityFeedItem.class, name = "activity"),
				@JsonSubTypes.Type(value = HabitFeedItem.class, name = "habit"),
				@JsonSubTypes.Type(value = LocationFeedItem.class, name = "location")})
		@JsonIgnoreProperties(ignoreUnknown = true)
		public abstract static class FeedItem {
			// Because the type info is marked visible, Jackson also fills this field with the
			// value it used to choose the subclass, such as activity.
			public String category;
			public String type;
		}

		public static class ActivityFeedItem extends FeedItem {
			public Activity activity;

			public static class Activity {
				public int actual_seconds;
				public Float calories;
				/**
				 * This nested date carries a time zone name next to the long timestamp, unlike the
				 * plain Timestamp class.
				 */
				public Date end_time;
				public HeartRate heart_rate;
				public String id;
				public Sleep sleep;
				public Date start_time;
				public String state;
				public int steps;

				public static class Sleep {
					public int interruption_minutes;
				}

				public static class Date {
					public TimeZone time_zone;
					public long timestamp;

					public static class TimeZone {
						public String name;
					}
				}

				public static class HeartRate {
					/**
					 * Boxed like resting_heart_rate, so absent heart-rate values remain null.
					 */
					public Float avg;
					public Float max;
					public Float min;
				}
			}
		}

		public static class LocationFeedItem extends FeedItem {
			public String id;
		}

		public static class HabitFeedItem extends FeedItem {
			public Habit habit;

			public static class Habit {
				public String id;
			}
		}
	}
}
