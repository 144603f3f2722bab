/*
 * Models daily metric totals; resting heart rate is boxed so it can be null.
 */
package com.torbetec.android.basis.peak.data.api.v2;

public class MetricsSummaryResponse {
	public Content content;

	public static class Content {
		public int calories;
		public String date;
		public Float resting_heart_rate;
		public int steps;
	}
}
