/*
 * Holds one day's activity-feed summary and moves it across process boundaries as a Parcelable:
 * its chartable items, date, score, active and total minutes, step count and completion flag. The
 * parcel carries no field names, so writeToParcel and CREATOR must write and read the same fields
 * in the same order.
 */
package com.torbetec.android.basis.peak.data.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityFeedDay extends ActivityFeedItem implements Parcelable
{
	private final List<ChartableActivityFeedItem> items;
	private final Date date;
	private final Float score;
	private final int activeMinutes;
	private final int totalMinutes;
	private final int stepCount;
	private final boolean complete;

	public final boolean isComplete()
	{
		return this.complete;
	}

	public final Float getScore()
	{
		return this.score;
	}

	public final int getActiveMinutes()
	{
		return this.activeMinutes;
	}

	public final int getTotalMinutes()
	{
		return this.totalMinutes;
	}

	public final Date getDate()
	{
		return this.date;
	}

	public final List<ChartableActivityFeedItem> getItems()
	{
		return this.items;
	}

	/**
	 * An empty day starts with no items, a zero score, zero minutes and steps, and is marked
	 * complete.
	 */
	public ActivityFeedDay(final Date date)
	{
		this(new ArrayList<ChartableActivityFeedItem>(), date, 0.0F, 0, 0, 0, true);
	}

	public ActivityFeedDay(final List<ChartableActivityFeedItem> items, final Date date, final Float score,
			final int activeMinutes, final int totalMinutes, final int stepCount, final boolean complete)
	{
		// Passes a null JSON object, so this item carries no raw feed JSON.
		super(null);
		this.items = items;
		this.date = date;
		this.score = score;
		this.activeMinutes = activeMinutes;
		this.totalMinutes = totalMinutes;
		this.stepCount = stepCount;
		this.complete = complete;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Items are read back with ChartableActivityFeedItem.CREATOR, which must match what
		// writeTypedList wrote.
		out.writeTypedList(this.items);
		// date is dereferenced directly, so it must be non-null when parceling.
		out.writeLong(date.getTime());
		// A null score is written as -1, and the reader turns any negative value back into null,
		// so a negative score would also come back as null.
		out.writeFloat((score != null) ? score : -1);
		out.writeInt(this.activeMinutes);
		out.writeInt(this.totalMinutes);
		out.writeInt(this.stepCount);
		out.writeByte((byte) (this.complete ? 1 : 0));
	}

	public static String describeDay(final ActivityFeedDay day)
	{
		return ((day != null) ? day.describe() : "?");
	}

	public final String describe()
	{
		return (ActivityFeedDay.class.getSimpleName()) + "::" + ("date=")
				+ ((this.date != null) ? this.date.toString() : "?") + "," + ("hashCode=") + this.hashCode();
	}

	public static final Parcelable.Creator<ActivityFeedDay> CREATOR = new Parcelable.Creator()
	{
		@Override
		public final Object createFromParcel(final Parcel in)
		{
			final List<ChartableActivityFeedItem> items = new ArrayList<ChartableActivityFeedItem>();
			in.readTypedList(items, ChartableActivityFeedItem.CREATOR);
			final Date date = new Date(in.readLong());
			final float f = in.readFloat();
			// a negative value marks a missing score
			final Float score = (f < 0) ? null : f;
			final int activeMinutes = in.readInt();
			final int totalMinutes = in.readInt();
			final int stepCount = in.readInt();
			final boolean complete = (in.readByte() != 0);
			return new ActivityFeedDay(items, date, score, activeMinutes, totalMinutes, stepCount, complete);
		}

		@Override
		public final Object[] newArray(final int size)
		{
			return new ActivityFeedDay[size];
		}
	};
}
