/*
 * Models upload settings: an uploads block holding automatic and manual interval integers.
 */
package com.torbetec.android.basis.peak.data.api.v2;

public class Config {
	public Uploads uploads;

	public static class Intervals {
		public int automatic;
		public int manual;
	}

	public class Uploads {
		public Intervals intervals;
	}
}
