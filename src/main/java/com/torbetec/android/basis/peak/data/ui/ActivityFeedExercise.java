/*
 * Describes one workout in the activity feed and derives duration and per-minute rates from it. An
 * instance can be built from explicit values, from a stored Workout record or from a Parcel. The
 * value constructor fills in a missing id, day or type. writeToParcel and the Parcel constructor
 * form a pair that must keep the same field order, with negative floats and ordinal -1 standing
 * for null. equals and hashCode cover the workout's own fields and the display fields inherited
 * from ActivityFeedItem, and the hash is computed once and cached.
 */
package com.torbetec.android.basis.peak.data.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.util.DateUtil;

import java.util.Date;
import java.util.TimeZone;

public class ActivityFeedExercise extends ActivityFeedItem implements Parcelable
{
	/**
	 * Every constructor sets this to activityId, and getId returns it in place of the JSON id
	 * whenever it is non-null.
	 */
	private String cachedId = null;
	/**
	 * Stays null until the first hashCode call.
	 */
	private Integer cachedHashCode = null;

	public static double unknownValue()
	{
		return -1.0;
	}

	private final String activityId;
	private final Date day;
	private final Date startTime;
	private final Date endTime;
	private final TimeZone startTimeZone;
	private final TimeZone endTimeZone;
	private final ExerciseType type;

	private final Float calories;
	private final Float avgHeartRate;
	private final int steps;

	public final String getActivityId()
	{
		return this.activityId;
	}

	public final Date getDay()
	{
		return this.day;
	}

	public final Date getStartTime()
	{
		return this.startTime;
	}

	public final Date getEndTime()
	{
		return this.endTime;
	}

	public final TimeZone getStartTimeZone()
	{
		return this.startTimeZone;
	}

	public final TimeZone getEndTimeZone()
	{
		return this.endTimeZone;
	}

	public final ExerciseType getType()
	{
		return this.type;
	}

	public final Float getCalories()
	{
		return this.calories;
	}

	public final int getSteps()
	{
		return this.steps;
	}

	public final Float getAvgHeartRate()
	{
		return this.avgHeartRate;
	}

	@Override
	public final String getId()
	{
		return (this.cachedId != null) ? this.cachedId : super.getId();
	}

	/**
	 * Rounds the exact minute count; for example, start and end 90 seconds apart give 1.5 minutes,
	 * which rounds to 2. Both times must be non-null.
	 */
	public final int getDurationMinutes()
	{
		return Math.round(durationMinutesExact());
	}

	private float durationMinutesExact()
	{
		return (endTime.getTime() - startTime.getTime()) / (float) (DateUtils.MINUTE_IN_MILLIS);
	}

	/**
	 * Computes the same value as getDurationMinutes, with the division written inline.
	 */
	public final int getDurationMinutesRounded()
	{
		return Math.round((endTime.getTime() - startTime.getTime()) / (float) (DateUtils.MINUTE_IN_MILLIS));
	}

	/**
	 * Divides calories by the exact minutes; for example, 300 calories over 30 minutes 20 seconds
	 * gives 300 / 30.33 ≈ 9.89, which rounds to 10. calories is unboxed, so it must be non-null.
	 * With equal start and end, zero calories gives NaN, which rounds to 0, and positive calories
	 * give infinity, which rounds to Integer.MAX_VALUE.
	 */
	public final int getCaloriesPerMinute()
	{
		return Math.round(calories / durationMinutesExact());
	}

	public final int getStepsPerMinute()
	{
		// Same division as for calories, but with the int step count; zero duration gives 0 or
		// Integer.MAX_VALUE in the same way.
		return Math.round(steps / durationMinutesExact());
	}

	public ActivityFeedExercise(final String activityId_, final Date day_, final Date startTime_, final Date endTime_,
			final TimeZone startTimeZone_, final TimeZone endTimeZone_, final ExerciseType type_,
			final Float calories_, final Float avgHeartRate_, final int steps_)
	{
		super(null);
		// A null id is replaced by "unknown-" plus the start time formatted by
		// DateUtil.formatUnderscoreDate, so this constructor never leaves activityId null.
		this.activityId = (activityId_ != null) ? activityId_ : "unknown-"
				+ (DateUtil.formatUnderscoreDate(startTime_, true));

		this.cachedId = this.activityId;

		// A null day falls back to DateUtil.startOfDay of the start time, and a null type falls
		// back to ACTIVE.
		this.day = (day_ != null) ? day_ : DateUtil.startOfDay(startTime_);
		this.startTime = startTime_;
		this.endTime = endTime_;
		this.startTimeZone = startTimeZone_;
		this.endTimeZone = endTimeZone_;
		this.type = (type_ != null) ? type_ : ExerciseType.ACTIVE;
		this.calories = calories_;
		this.avgHeartRate = avgHeartRate_;
		this.steps = steps_;
	}

	/**
	 * One time zone for start and end.
	 */
	public ActivityFeedExercise(final String activityId_, final Date day_, final Date startTime_,
			final Date endTime_, final TimeZone timeZone_, final ExerciseType type_,
			final Float calories_, final Float avgHeartRate_, final int steps_)
	{
		this(activityId_, day_, startTime_, endTime_, timeZone_, timeZone_, type_, calories_, avgHeartRate_, steps_);
	}

	public ActivityFeedExercise(final Workout workout)
	{
		super(null);
		this.activityId = workout.getActivityId();
		this.cachedId = this.activityId;
		// name takes the Workout's own id, while activityId and cachedId take its activity id.
		this.name = workout.getId();

		this.startTime = workout.getStartTime();
		this.endTime = workout.getEndTime();
		// A stored day of zero or less counts as absent and falls back to the start of the start
		// time's day.
		this.day = (workout.getDay() > 0) ? DateUtil.dateFromInt(workout.getDay()) : DateUtil
				.startOfDay(this.startTime);
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so unknown zone names
		// do not fail here.
		this.startTimeZone = TimeZone.getTimeZone(workout.getStartTimeZone());
		this.endTimeZone = TimeZone.getTimeZone(workout.getEndTimeZone());

		// One API type string feeds both ExerciseType and WorkoutType; an unrecognised exercise
		// type falls back to ACTIVE, while workoutType gets no fallback.
		final ExerciseType exerciseType = ExerciseType.fromApiName(workout.getType());
		this.type = (exerciseType != null) ? exerciseType : ExerciseType.ACTIVE;

		this.workoutType = WorkoutType.fromApiName(workout.getType());
		this.calories = workout.getCalories();
		this.avgHeartRate = workout.getAvgHeartRate();
		this.steps = workout.getSteps();

		this.viewType = workout.getSource();
		this.subtitle = workout.getName();
		this.description = workout.getDescription();
	}

	public ActivityFeedExercise(final Parcel in)
	{
		super(null);

		this.activityId = in.readString();
		this.cachedId = this.activityId;
		this.day = new Date(in.readLong());
		this.startTime = new Date(in.readLong());
		this.endTime = new Date(in.readLong());
		this.startTimeZone = TimeZone.getTimeZone(in.readString());
		this.endTimeZone = TimeZone.getTimeZone(in.readString());
		// ExerciseType is restored by ordinal, so the enum's constant order must be the same as
		// when the parcel was written.
		this.type = ExerciseType.values()[in.readInt()];
		// negative values mark missing calories / heart rate
		final float f1 = in.readFloat();
		this.calories = (f1 < 0) ? null : f1;
		final float f2 = in.readFloat();
		this.avgHeartRate = (f2 < 0) ? null : f2;
		this.steps = in.readInt();

		this.viewType = in.readInt();
		final int wtOrd = in.readInt();
		// An ordinal of -1 marks a null workoutType, matching writeToParcel.
		this.workoutType = (wtOrd != -1) ? WorkoutType.values()[wtOrd] : null;
		this.subtitle = in.readString();
		this.description = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Writes the fields in exactly the order the Parcel constructor reads them; day, the
		// times, the zones and the type are dereferenced, so they must be non-null.
		out.writeString(this.activityId);
		out.writeLong(this.day.getTime());
		out.writeLong(this.startTime.getTime());
		out.writeLong(this.endTime.getTime());
		out.writeString(this.startTimeZone.getID());
		out.writeString(this.endTimeZone.getID());
		out.writeInt(this.type.ordinal());
		out.writeFloat((this.calories != null) ? this.calories : -1);
		out.writeFloat((this.avgHeartRate != null) ? this.avgHeartRate : -1);
		out.writeInt(this.steps);

		out.writeInt(this.viewType);
		out.writeInt((this.workoutType != null) ? this.workoutType.ordinal() : -1);
		out.writeString(this.subtitle);
		out.writeString(this.description);
	}

	public static String describeExercise(final ActivityFeedExercise exercise)
	{
		return ((exercise != null) ? exercise.describe() : "?");
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ActivityFeedExercise))
			return false;

		final ActivityFeedExercise that = (ActivityFeedExercise) o;

		// Compares every own field plus cachedId and the inherited viewType, workoutType, subtitle
		// and description; the inherited name and json take no part.
		if (this.activityId != null ? !this.activityId.equals(that.activityId) : that.activityId != null)
			return false;
		if (this.steps != that.steps)
			return false;
		if (this.type != that.type)
			return false;
		if (this.avgHeartRate != null ? !this.avgHeartRate.equals(that.avgHeartRate) : that.avgHeartRate != null)
			return false;
		if (this.calories != null ? !this.calories.equals(that.calories) : that.calories != null)
			return false;
		if (this.endTime != null ? !this.endTime.equals(that.endTime) : that.endTime != null)
			return false;
		if (this.day != null ? !this.day.equals(that.day) : that.day != null)
			return false;
		if (this.startTime != null ? !this.startTime.equals(that.startTime) : that.startTime != null)
			return false;
		if (this.startTimeZone != null ? !this.startTimeZone.equals(that.startTimeZone) : that.startTimeZone != null)
			return false;
		if (this.endTimeZone != null ? !this.endTimeZone.equals(that.endTimeZone) : that.endTimeZone != null)
			return false;
		if (this.cachedId != null ? !this.cachedId.equals(that.cachedId) : that.cachedId != null)
			return false;
		if (this.viewType != that.viewType)
			return false;
		if (this.workoutType != that.workoutType)
			return false;
		if (this.subtitle != null ? !this.subtitle.equals(that.subtitle) : that.subtitle != null)
			return false;
		return this.description != null ? this.description.equals(that.description) : that.description == null;
	}

	@Override
	public int hashCode()
	{
		// The hash is computed on the first call and returned unchanged afterwards, so it reflects
		// the field values at that moment.
		if ((this.cachedHashCode) == null)
		{
			int result;
			result = (this.activityId != null ? this.activityId.hashCode() : 0);
			result = 31 * result + (this.day != null ? this.day.hashCode() : 0);
			result = 31 * result + (this.startTime != null ? this.startTime.hashCode() : 0);
			result = 31 * result + (this.endTime != null ? this.endTime.hashCode() : 0);
			result = 31 * result + (this.startTimeZone != null ? this.startTimeZone.hashCode() : 0);
			result = 31 * result + (this.endTimeZone != null ? this.endTimeZone.hashCode() : 0);
			result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
			result = 31 * result + (this.calories != null ? this.calories.hashCode() : 0);
			result = 31 * result + (this.avgHeartRate != null ? this.avgHeartRate.hashCode() : 0);
			result = 31 * result + this.steps;
			result = 31 * result + (this.cachedId != null ? this.cachedId.hashCode() : 0);
			result = 31 * result + this.viewType;
			result = 31 * result + (this.workoutType != null ? this.workoutType.hashCode() : 0);
			result = 31 * result + (this.subtitle != null ? this.subtitle.hashCode() : 0);
			result = 31 * result + (this.description != null ? this.description.hashCode() : 0);
			this.cachedHashCode = result;
		}
		return this.cachedHashCode;
	}

	public final int compareStartTime(final Date otherStartTime)
	{
		// A null start time on either side returns -1 instead of throwing, so such an exercise
		// always compares as earlier.
		if ((this.startTime == null) || (otherStartTime == null))
		{
			return -1;
		}
		return this.startTime.compareTo(otherStartTime);
	}

	public final String describe()
	{
		// Builds a debug label with id, type and hash, using "?" for a missing id or type.
		return (ActivityFeedExercise.class.getSimpleName()) + "::" + ("activityId=")
				+ ((this.activityId != null) ? this.activityId : "?") + ", " + "activityType=" + ((type != null) ? type
				: "?") + "," + ("hashCode=") + this.hashCode();
	}

	public static final Parcelable.Creator<ActivityFeedExercise> CREATOR = new Parcelable.Creator()
	{
		@Override
		public final Object createFromParcel(final Parcel in)
		{
			return new ActivityFeedExercise(in);
		}

		@Override
		public final Object[] newArray(final int size)
		{
			return new ActivityFeedExercise[size];
		}
	};
}
