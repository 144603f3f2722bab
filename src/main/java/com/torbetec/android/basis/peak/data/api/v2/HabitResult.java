/*
 * Models one habit's result for a date: progress, a sealed flag, and a score and state each
 * wrapped as a string value.
 */
package com.torbetec.android.basis.peak.data.api.v2;

public class HabitResult {
	public String date;
	public int progress;
	public Score score;
	public boolean sealed;
	public State state;

	public static class State {
		public String value;
	}

	public static class Score {
		public String value;
	}
}
