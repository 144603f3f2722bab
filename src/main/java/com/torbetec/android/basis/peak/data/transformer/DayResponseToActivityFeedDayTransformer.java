/*
 * Builds one ActivityFeedDay from a v2 DayResponse. It parses the day's date, then an anonymous
 * per-item Transformer turns each activity entry of the feed into a chartable exercise or sleep
 * item, closing over that parsed date. Exercises without a duration are dropped, the rest are
 * sorted by start time, and the day's summary metrics and game points are attached. A new
 * SimpleDateFormat is created on every call, so no formatter state is shared between calls.
 */
package com.torbetec.android.basis.peak.data.transformer;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.api.v2.DayResponse;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.ExerciseUtil;
import com.torbetec.android.basis.peak.util.Transformer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DayResponseToActivityFeedDayTransformer implements Transformer<DayResponse, ActivityFeedDay> {

	private static final String tag = DayResponseToActivityFeedDayTransformer.class.getSimpleName();

	@Override
	public final ActivityFeedDay transform(DayResponse dayResponse) {

		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		// An unparseable or null date string does not abort the transform. The day falls back to
		// the current time, and the failure is logged and reported to Crashlytics.
		try {
			date = dateFormat.parse(dayResponse.content.date);
		} catch (ParseException e) {
			date = new Date();
			Crashlytics.logException(e);
			com.torbetec.android.core.Log.warn(tag, "Unparseable day.content.date field: [" + dayResponse.content.date + "]", e);
		} catch (NullPointerException e) {
			date = new Date();
			Crashlytics.logException(e);
			com.torbetec.android.core.Log.warn(tag, "Missing day.content.date field", e);
		}
		List<ChartableActivityFeedItem> chartableActivityFeedItems = new ArrayList<ChartableActivityFeedItem>();
		// Only feed entries that pass the isAssignableFrom check against the ActivityFeedItem
		// entry class are converted; every other kind of feed entry is ignored.
		for (DayResponse.Content.FeedItem item : dayResponse.content.feed) {
			if (item.getClass().isAssignableFrom(DayResponse.Content.ActivityFeedItem.class)) {
				// The date is copied into a final local because the anonymous Transformer below
				// can only capture final variables, and date itself is assigned in several
				// branches.
				final Date theDate = date;
				ChartableActivityFeedItem actItem = new Transformer<DayResponse.Content.FeedItem, ChartableActivityFeedItem>() {
					@Override
					public final ChartableActivityFeedItem transform(DayResponse.Content.FeedItem feedItem) {

						DayResponse.Content.ActivityFeedItem activityFeedItem = (DayResponse.Content.ActivityFeedItem) feedItem;
						DayResponse.Content.ActivityFeedItem.Activity activity = activityFeedItem.activity;

						// A sleep item is detected only by its "sleep" type string
						boolean isSleep = feedItem.type.equalsIgnoreCase("sleep");

						// For sleep, activityType is null, so the id synthesis below uses "sleep"
						// as the type name instead.
						ExerciseType activityType = (isSleep) ? null : ExerciseType.fromApiName(feedItem.type);

						// API timestamps are in seconds and are scaled to milliseconds, so
						// 1,400,000,000 becomes 1,400,000,000,000 ms. The resulting Date is the
						// same instant whichever zone the calendar carries.
						Calendar cal1 = new GregorianCalendar(TimeZone.getTimeZone(activity.start_time.time_zone.name));
						cal1.setTimeInMillis(activity.start_time.timestamp * 1000L);
						Date startTime = cal1.getTime();

						Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone(activity.end_time.time_zone.name));
						cal2.setTimeInMillis(activity.end_time.timestamp * 1000L);
						Date endTime = cal2.getTime();

						// A non-empty id from the API is kept. Otherwise an id is built from the
						// type name (sleep, or the exercise's apiName), an underscore, and the
						// start time formatted by DateUtil.formatUnderscoreDate.
						String activityId = (activity.id != null && !activity.id.isEmpty()) ?
								activity.id :
								(isSleep ? "sleep" : activityType.apiName) + "_" + DateUtil.formatUnderscoreDate(startTime, true);

						// The zones named in the response are passed to the feed item separately,
						// since the Date values carry no zone of their own.
						TimeZone startTimeZone = TimeZone.getTimeZone(activity.start_time.time_zone.name);
						TimeZone endTimeZone = TimeZone.getTimeZone(activity.end_time.time_zone.name);

						ChartableActivityFeedItem returnItem = null;
						if (!isSleep){
							ActivityFeedExercise activityFeedExercise = new ActivityFeedExercise(activityId, theDate, startTime, endTime, startTimeZone, endTimeZone, activityType, activity.calories, activity.heart_rate.avg, activity.steps);
							// When ExerciseUtil.hasDuration rejects an exercise, returnItem stays
							// null and the caller skips it. Sleep items are not checked this way.
							if (ExerciseUtil.hasDuration(activityFeedExercise))
								returnItem = new ChartableActivityFeedItem(activityFeedExercise);
						}
						else {
							// Sleep items take their interruption minutes from the activity's
							// sleep block and use the literal type string sleep.
							ActivityFeedSleep activityFeedSleep = new ActivityFeedSleep(startTime, endTime, startTimeZone, endTimeZone, "sleep", activity.sleep.interruption_minutes, activityId, theDate, activity.heart_rate.avg, activity.calories);
							returnItem = new ChartableActivityFeedItem(activityFeedSleep);
						}
						return returnItem;
					}
				}.transform(item);
				if (actItem != null)
					chartableActivityFeedItems.add(actItem);
			}
		}

		DayResponse.Content.Summary.Metrics metrics = dayResponse.content.summary.metrics;
		// Items are ordered by start time, as defined by StartTimeComparator, before the day is
		// built.
		Collections.sort(chartableActivityFeedItems, new ChartableActivityFeedItem.StartTimeComparator(false));
		// The day's totals come from the summary: resting heart rate, steps, calories and the
		// sealed flag from metrics, and points earned from the game block.
		return new ActivityFeedDay(chartableActivityFeedItems, date, metrics.resting_heart_rate, metrics.steps, metrics.calories, dayResponse.content.summary.game.points_earned, dayResponse.content.summary.metrics.sealed);
	}

}
