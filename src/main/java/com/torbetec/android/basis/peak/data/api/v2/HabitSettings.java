/*
 * Models habit settings; the goal's current and next values are untyped Objects, so any value
 * fits.
 */
package com.torbetec.android.basis.peak.data.api.v2;

public class HabitSettings {
	public boolean active;
	public Goal goal;
	public int quota;

	public static class Goal {
		public Object current;
		public Object next;
	}
}
