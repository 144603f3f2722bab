/*
 * Models an activities response: a content block holding a list of activities, each with start and
 * end timestamps, a state, a type and a list of stages, plus a meta block. Every class overrides
 * toString with the Guava helper, so a whole response prints as one nested string.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;

public class ActivitiesResponse {
	public Content content;
	public Meta meta;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("content", content).add("meta", meta).toString();
	}

	public static class Activity {
		public Timestamp end_time;
		public String id;
		/**
		 * Can be null when stages are absent; the Guava helper then prints it as null rather than
		 * failing.
		 */
		public ArrayList<Stage> stages;
		public Timestamp start_time;
		public String state;
		public String type;

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("id", id).add("type", type).add("state", state).add("start_time", start_time)
					.add("end_time", end_time).add("stages", stages).toString();
		}
	}

	public static class Stage {
		public Timestamp end_time;
		public Timestamp start_time;
		public String type;

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("type", type).add("start_time", start_time).add("end_time", end_time).toString();
		}
	}

	public static class Content {
		public ArrayList<Activity> activities;

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("activities", activities).toString();
		}
	}
}
