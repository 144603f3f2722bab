/*
 * Converts an API exercise record into a flat view of one workout. It copies timestamps, zone
 * names, totals and heart rate, and wraps each stage and event in a small nested holder. The
 * constructor does all the work in one pass. The stage and event lists are private and handed out
 * only as fresh copies, so callers can reorder or drop entries without affecting this object.
 */
package com.torbetec.android.basis.peak.data.ui;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.api.v2.ExerciseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityExercise
{
	private static String logTag = ActivityExercise.class.getSimpleName();

	public final int activeSeconds;
	public final float calories;
	public final long startTime;
	public final String startTimeZone;
	public final long endTime;
	public final String endTimeZone;
	public final String type;
	public final String activityId;
	public final float avgHeartRate;
	/**
	 * Unlike the other fields, steps and score are not final and may be changed after
	 * construction; the constructor never sets score, so it starts at zero.
	 */
	public int steps;
	public float score;
	public final boolean sealed;
	public final String date;

	public static class ExerciseStage
	{
		public final String type;
		public final long startTime;
		public final String startTimeZone;
		public final long endTime;
		public final String endTimeZone;

		/**
		 * Reads start_time, end_time and their time_zone without null checks, so all of them must
		 * be present in the API stage.
		 */
		public ExerciseStage(final ExerciseActivity.Content.ExerciseStage stage)
		{
			this.type = stage.type;
			this.startTime = stage.start_time.timestamp;
			this.startTimeZone = stage.start_time.time_zone.name;
			this.endTime = stage.end_time.timestamp;
			this.endTimeZone = stage.end_time.time_zone.name;
		}

	}

	public static class ExerciseEvent
	{
		public final long timestamp;
		public final String timeZone;
		public final String type;

		public ExerciseEvent(final ExerciseActivity.Content.ExerciseEvent event)
		{
			this.timestamp = event.time.timestamp;
			this.timeZone = event.time.time_zone.name;
			this.type = event.type;
		}

	}

	private final ArrayList<ExerciseStage> stages;

	private final ArrayList<ExerciseEvent> events;

	/**
	 * Builds a new list on each call; the ExerciseEvent holders inside it are shared, but their
	 * fields are final.
	 */
	public final List<ExerciseEvent> getEvents()
	{
		return new ArrayList<ExerciseEvent>(this.events);
	}

	public final List<ExerciseStage> getStages()
	{
		return new ArrayList<ExerciseStage>(this.stages);
	}

	public ActivityExercise(final ExerciseActivity activity)
	{

		this.stages = new ArrayList<ExerciseStage>();
		this.events = new ArrayList<ExerciseEvent>();

		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		this.activeSeconds = activity.content.actual_seconds;
		this.calories = activity.content.calories;
		this.startTime = activity.content.start_time.timestamp;
		// Without an API date, the date is derived from startTime, taken as epoch seconds and
		// converted to milliseconds, then formatted in the device's default zone; for example
		// 86400 becomes 86,400,000 ms, which is "1970-01-02" when that zone is UTC.
		this.date = ((activity.content.date != null) ? activity.content.date
				: df.format(new Date(TimeUnit.SECONDS.toMillis(this.startTime))));

		this.startTimeZone = activity.content.start_time.time_zone.name;
		this.endTime = activity.content.end_time.timestamp;
		this.endTimeZone = activity.content.end_time.time_zone.name;
		this.sealed = activity.content.sealed;
		this.type = activity.content.type;
		this.activityId = activity.content.id;
		this.avgHeartRate = activity.content.heart_rate.avg;
		this.steps = activity.content.steps;

		// A null stage list leaves stages empty; null entries inside it are skipped and logged as
		// Crashlytics warnings instead of failing the whole conversion.
		if (activity.content.stages != null)
		{
			this.stages.clear();
			for (final ExerciseActivity.Content.ExerciseStage stage : activity.content.stages)
			{
				if (stage != null)
				{
					this.stages.add(new ExerciseStage(stage));
				}
				else
				{
					Crashlytics.log(
							Log.WARN,
							logTag,
							"ActivityExercise(ExerciseActivity from) encountered a null "
									+ "'stage' in the list of stages; skipping stage");
				}
			}
		}

		if (activity.content.events != null)
		{
			this.events.clear();
			for (final ExerciseActivity.Content.ExerciseEvent event : activity.content.events)
			{
				if (event != null)
				{
					this.events.add(new ExerciseEvent(event));
				}
				else
				{
					Crashlytics.log(Log.WARN, logTag,
							"ActivityExercise(ExerciseActivity from) encountered a null "
									+ "'event' in the list of events; skipping event");
				}
			}
		}

	}

	/**
	 * Builds a debug label such as "ActivityExercise::activityId=abc,hashCode=123", using "?" for
	 * a missing id and returning just "?" for a null argument.
	 */
	public static String describe(final ActivityExercise exer)
	{
		return ((exer != null) ? (ActivityExercise.class.getSimpleName()) + "::" + ("activityId=")
				+ ((exer.activityId != null) ? exer.activityId : "?") + "," + ("hashCode=") + exer.hashCode()
				: "?");
	}

}
