/*
 * Converts a v1 feed-and-day-summary response covering several days into a list of ActivityFeedDay
 * objects, in response order. A day whose ISO date cannot be parsed is skipped. Each activity is
 * converted by an anonymous Transformer that returns null for anything it cannot use, so one bad
 * activity never aborts the whole response. All date parsing goes through two shared static
 * SimpleDateFormat instances, each synchronized on itself. Surviving items are sorted by start
 * time and wrapped with the day's summary, or with zero totals when the summary is absent.
 */
package com.torbetec.android.basis.peak.data.transformer;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.api.v1.FeedAndDaySummaryResponse;
import com.torbetec.android.basis.peak.data.api.v1.FeedSummaryActivityItem;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.ExerciseUtil;
import com.torbetec.android.basis.peak.util.Transformer;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FeedAndDaySummaryToActivityFeedDayTransformer implements Transformer<FeedAndDaySummaryResponse, List<ActivityFeedDay>> {

	private static final String tag = FeedAndDaySummaryToActivityFeedDayTransformer.class.getSimpleName();
	/**
	 * Day dates in yyyy-MM-dd form are parsed in the device's default time zone, while the full
	 * date-times are read as UTC.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		// Date-time strings have no zone suffix in this pattern, so they are pinned to UTC before
		// any parse happens.
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Each parser locks on the formatter it uses, because SimpleDateFormat keeps mutable parse
	 * state and these static instances are shared by every transform call on any thread.
	 */
	private static Date parseDateTime(String dateTimeString) throws ParseException {
		//GUARD SimpleDateFormat thread safety requirement.
		synchronized (dateTimeFormat) {
			return dateTimeFormat.parse(dateTimeString);
		}
	}

	private static Date parseDate(String dateString) throws ParseException {
		//GUARD SimpleDateFormat thread safety requirement.
		synchronized (dateFormat) {
			return dateFormat.parse(dateString);
		}
	}

	@Override
	public final List<ActivityFeedDay> transform(FeedAndDaySummaryResponse feedAndDaySummaryResponse) {

		List<ActivityFeedDay> activityFeedDays = new ArrayList<ActivityFeedDay>();

		for (FeedAndDaySummaryResponse.FeedSummaryResponseItem dayResponse : feedAndDaySummaryResponse.content) {

			Date date = null;
			try {
				// A ParseException or a null date string leaves date null. The whole day is then
				// skipped, rather than defaulting to today as the v2 path does.
				date = parseDate(dayResponse.dayDateIsoString);
			} catch (ParseException e) {
				Crashlytics.logException(e);
				Crashlytics.log(Log.ERROR, tag, "Unparseable day.content.date field: [" + dayResponse.dayDateIsoString + "]");
			} catch (NullPointerException e) {
				Crashlytics.logException(e);
				Crashlytics.log(Log.ERROR, tag, "Missing day.content.date field");
			}
			if (date == null) {
				Crashlytics.log(Log.ERROR, tag, "unusable (null) date. Skipping result item");
				continue;
			}

			List<ChartableActivityFeedItem> chartableActivityFeedItems = new ArrayList<ChartableActivityFeedItem>();
			for (FeedSummaryActivityItem activityItem : dayResponse.activities) {

					// The date is copied into a final local because the anonymous Transformer
					// below may only capture final variables.
					final Date theDate = date;

					ChartableActivityFeedItem actItem = new Transformer<FeedSummaryActivityItem, ChartableActivityFeedItem>() {
						@Override
						public final ChartableActivityFeedItem transform(FeedSummaryActivityItem activityItem) {

							// Pre-check for unusable activityType, before constructing an item
							if (activityItem.activityType == null) {
								Throwable throwable = new Exception("unusable (null) activityType. Skipping activity item");
								Crashlytics.logException(throwable);
								com.torbetec.android.core.Log.error(tag, "unusable (null) activityType. Skipping activity item");
								return null;
							}

							// A sleep item is detected only by its "sleep" type string
							boolean isSleep = activityItem.activityType.equalsIgnoreCase("sleep");

							// The type name is lowercased before lookup, so RUN and run resolve
							// alike. A null result is treated as an unmapped type, and that
							// activity is skipped just below.
							ExerciseType activityType = (isSleep) ? null : ExerciseType.fromApiName(activityItem.activityType.toLowerCase());

							//RETURN NULL -> skip unusable activity items and dont abort entire response reading.
							if (!isSleep && activityType == null) {
								Crashlytics.logException(new Exception("activityType [" + activityItem.activityType + "] does not map to any defined ExerciseType. Skipping activity item"));
								com.torbetec.android.core.Log.error(tag, "activityType [" + activityItem.activityType + "] does not map to any defined ExerciseType. Skipping activity item");
								return null;
							}

							Date startTime = null;
							try {
								// Strict UTC parsing is tried first. On a ParseException the
								// lenient Date.parse is tried instead, and startTime stays null
								// only if that also fails or the string is null.
								startTime = parseDateTime(activityItem.startTimeIsoString);
							} catch (ParseException pe) {
								Crashlytics.logException(pe);
								try {
									// Fall back to the lenient Date.parse()
									startTime = new Date(Date.parse(activityItem.startTimeIsoString));
								} catch (IllegalArgumentException e) {
									Crashlytics.logException(e);
									// startTime stays null and is reported below
								}
							} catch (NullPointerException npe) {
								Crashlytics.logException(npe);
								// startTime stays null and is reported below
							}

							Date endTime = null;
							try {
								// The end time goes through the same two-step parse as the start
								// time, with the same null outcome on failure.
								endTime = parseDateTime(activityItem.endTimeIsoString);
							} catch (ParseException pe) {
								Crashlytics.logException(pe);
								try {
									// Fall back to the lenient Date.parse()
									endTime = new Date(Date.parse(activityItem.endTimeIsoString));
								} catch (IllegalArgumentException e) {
									Crashlytics.logException(e);
									// endTime stays null and is reported below
								}
							} catch (NullPointerException npe) {
								Crashlytics.logException(npe);
								// endTime stays null and is reported below
							}


							// An activity missing either time is returned as null and skipped,
							// after being logged together with whichever time did parse.
							if (startTime == null || endTime == null) {
								//RETURN NULL -> skip unusable activity items and dont abort entire response reading.
								Crashlytics.logException(new Exception("startTime and/or endTime could not be parsed from string format; startTime = ["+(startTime == null ? "((null))" : startTime.toString())+"] endTime = ["+(endTime == null ? "((null))" : endTime.toString())+"]"));
								com.torbetec.android.core.Log.error(tag, "startTime and/or endTime could not be parsed from string format; startTime = ["+(startTime == null ? "((null))" : startTime.toString())+"] endTime = ["+(endTime == null ? "((null))" : endTime.toString())+"]");
								return null;
							}

							// Synthesize a missing activityId from the type and the start time
							String activityId = (activityItem.activityId != null && !activityItem.activityId.isEmpty()) ?
									activityItem.activityId :
									(isSleep ? activityItem.activityType : activityType.apiName) + "_" + DateUtil.formatUnderscoreDate(startTime, true);
							//LOG and CRASHLYTICS
							if (activityItem.activityId == null || activityItem.activityId.isEmpty()) {
								// A missing or empty id is still reported even though a substitute
								// was synthesized: type name, underscore and formatted start time.
								// For sleep that type name is the raw string with its original
								// casing; for exercises it is the apiName.
								Crashlytics.logException(new Exception("activity at [" + startTime.toString() + "] endTime = ["+endTime.toString()+"] is missing 'id' field; synthesizing one from type and startTime:[" + activityId + "]"));
								com.torbetec.android.core.Log.error(tag, "activity at [" + startTime.toString() + "] endTime = ["+endTime.toString()+"] is missing 'id' field; synthesizing one from type and startTime:[" + activityId + "]");
							}


							// Both zones are the device default at transform time, because times
							// here come from zone-less strings read as UTC rather than from named
							// zones.
							TimeZone startTimeZone = TimeZone.getDefault();
							TimeZone endTimeZone = TimeZone.getDefault();

							ChartableActivityFeedItem returnItem = null;

							if (!isSleep){
								// Fractional steps are floored to int, so 1234.9 becomes 1234.
								// Exercises that fail ExerciseUtil.hasDuration yield null and are
								// skipped.
								ActivityFeedExercise activityFeedExercise = new ActivityFeedExercise(activityId, theDate, startTime, endTime, startTimeZone, endTimeZone, activityType, activityItem.calories, activityItem.heartRate, (int)Math.floor(activityItem.steps));
								if (ExerciseUtil.hasDuration(activityFeedExercise))
									returnItem = new ChartableActivityFeedItem(activityFeedExercise);
							}
							else {
								// Sleep interruption minutes are floored the same way, so 12.6
								// becomes 12. Sleep items are kept regardless of their duration.
								ActivityFeedSleep activityFeedSleep = new ActivityFeedSleep(startTime, endTime, startTimeZone, endTimeZone, "sleep", (int) Math.floor(activityItem.sleepDetails.minutesOfInterruptions), activityId, theDate, activityItem.heartRate, activityItem.calories);
								returnItem = new ChartableActivityFeedItem(activityFeedSleep);
							}
							return returnItem;
						}
					}.transform(activityItem);

					if (actItem != null)
						chartableActivityFeedItems.add(actItem);

			}

			// Items are ordered by start time per StartTimeComparator before being attached to the
			// day.
			Collections.sort(chartableActivityFeedItems, new ChartableActivityFeedItem.StartTimeComparator(false));
			ActivityFeedDay activityFeedDay = null;
			if (dayResponse.summary != null) {
				// Steps and calories are floored to int, and points earned is passed as 0 on this
				// path.
				activityFeedDay = new ActivityFeedDay(chartableActivityFeedItems, date, dayResponse.summary.restingHeartRate, (int) Math.floor(dayResponse.summary.steps),
						(int) Math.floor(dayResponse.summary.calories), 0, dayResponse.summary.sealed);
			}
			else {
				// Without a summary, fall back to an empty day instead of failing the whole response
				activityFeedDay = new ActivityFeedDay(chartableActivityFeedItems, date, 0f, 0, 0, 0, false);
				// A null summary still yields a day with its activities, zero totals and sealed
				// set to false. The problem is reported to Crashlytics rather than the day being
				// dropped.
				Crashlytics.logException(new InvalidParameterException("got null day.summary for date:"+date));
			}
			activityFeedDays.add(activityFeedDay);
		}

		// Days skipped for an unusable date leave no entry here, so the list can be shorter than
		// the response content.
		return activityFeedDays;
	}

}
