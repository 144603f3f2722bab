/*
 * Maps habit id strings from the API to Habit.Type values through a fixed static lookup table
 * built once at class load. Lookup is a plain map get, so an id not in the table yields null, and
 * a non-String input fails the cast.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Transformer;

import java.util.HashMap;
import java.util.Map;

public class HabitIdStringToHabitTypeTransformer implements Transformer {

	/**
	 * The map is sized to the number of Habit.Type constants. It holds 13 ids, and each one maps
	 * to a different type.
	 */
	private static final Map<String, Habit.Type> habitTypesById = new HashMap<String, Habit.Type>(Habit.Type.values().length);
	static {
		habitTypesById.put("wear_and_sync_full_time", Habit.Type.WEAR_IT);
		habitTypesById.put("steps_per_day", Habit.Type.STEP_IT_UP);
		habitTypesById.put("afternoon_stroll", Habit.Type.AFTERNOON_LAP);
		habitTypesById.put("morning_stroll", Habit.Type.MORNING_LAP);
		habitTypesById.put("evening_stroll", Habit.Type.EVENING_LAP);
		habitTypesById.put("run", Habit.Type.RUN_CLUB);
		habitTypesById.put("bike_ride", Habit.Type.LETS_RIDE);
		habitTypesById.put("more_day_activity", Habit.Type.MOVE_IT);
		habitTypesById.put("reduce_inactivity", Habit.Type.DONT_BE_A_SITTER);
		habitTypesById.put("burn_more_calories", Habit.Type.MORE_CALORIES);
		habitTypesById.put("consistent_bedtime", Habit.Type.CONSISTENT_BEDTIME);
		habitTypesById.put("regular_rising", Habit.Type.REGULAR_RISING);
		habitTypesById.put("more_night_sleep", Habit.Type.GET_MORE_SLEEP);
	}

	/**
	 * Convert an object of type T1 to another object of type T2
	 *
	 * @param habitId
	 * @return the converted object
	 */
	@Override
	public final Object transform(Object habitId) {
		// Keys must match exactly, so any case or spelling variant of an id returns null, as does
		// a null id.
		return habitTypesById.get((String) habitId);
	}
}
