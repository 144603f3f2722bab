/*
 * Models game status: current points, plus next_habit_points boxed so it may be null.
 */
package com.torbetec.android.basis.peak.data.api.v2;

public class Status {
	public Content content;

	public static class Content {
		public Integer next_habit_points;
		public int points;
	}
}
