package com.torbetec.android.basis.peak.data.transformer;

import com.torbetec.android.basis.peak.data.api.v2.HabitResult;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.CheckedReducer;
import com.torbetec.android.basis.peak.util.Transformer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * As we transform the unordered habit results list into a map of days, we need to know
 * how to transform a result into a day and how they are put into the map
 */
class HabitResultToHabitDayReducer  implements CheckedReducer<HabitResult, Map<Integer, Habit.Day>, ParseException> {

	private final Transformer<String, Habit.Result> resultTransformer = new StringResultTransformer();
	/**
	 * This shared calendar makes one reducer instance unsafe to use from several threads at once.
	 */
	private final Calendar calendar = new GregorianCalendar();

	public HabitResultToHabitDayReducer() {
	}

	/**
	 * Reduce an object of type T1 and type T2 to an object of type T1
	 *
	 * @param weekDays
	 * @param habitResult
	 * @return an object that contains information about both objects
	 */
	@Override
	public final Map<Integer, Habit.Day> reduce(Map<Integer, Habit.Day> days, HabitResult result) throws ParseException {
		// An unparseable date throws ParseException to the caller, as CheckedReducer allows.
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse(result.date);
		calendar.setTime(date);
		// Days are keyed by DAY_OF_WEEK (1 for Sunday through 7 for Saturday), so two results that
		// fall on the same weekday overwrite each other, and the last one wins.
		int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Progress is a percent scaled to a fraction, e.g. 75 becomes 0.75.
		Habit.Day day = new Habit.Day(resultTransformer.transform(result.state.value), result.score.value, result.progress / 100f);
		days.put(dayInWeek, day);
		return days;
	}
}
