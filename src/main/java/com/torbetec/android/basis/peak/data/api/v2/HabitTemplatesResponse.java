/*
 * Wraps a response whose content holds the list of habit templates.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import java.util.List;

public class HabitTemplatesResponse {
	public Content content;

	public static class Content {
		public List<HabitTemplate> habits;
	}

}
