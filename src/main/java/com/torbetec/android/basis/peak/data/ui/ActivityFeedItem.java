/*
 * Base for feed entries. It wraps an optional raw JSON feed object, which getId, getEventTime and
 * getStartSeconds read, and holds display fields that subclasses fill in: name, view type, workout
 * type, subtitle and description.
 */
package com.torbetec.android.basis.peak.data.ui;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActivityFeedItem
{
	protected JSONObject json;

	protected String name;

	/**
	 * Defaults to 2 unless a subclass overwrites it.
	 */
	protected int viewType = 2;

	protected WorkoutType workoutType;

	protected String subtitle = "";

	protected String description = "";

	protected ActivityFeedItem(final JSONObject json_)
	{
		this.json = json_;
	}

	public String getId()
	{
		// optString yields an empty string when "id" is absent; optLong in getEventTime likewise
		// yields 0.
		return this.json.optString("id");
	}

	public final long getEventTime()
	{
		return this.json.optLong("event_time");
	}

	protected ActivityFeedItem()
	{
		this(null);
	}

	// value is in seconds
	final protected long getStartSeconds() throws JSONException
	{
		// Unlike the opt getters, this throws JSONException when "start" is missing or not a
		// number.
		return this.json.getLong("start");
	}

	public final int getViewType()
	{
		return this.viewType;
	}

	public final WorkoutType getWorkoutType()
	{
		return this.workoutType;
	}

	public final String getSubtitle()
	{
		return this.subtitle;
	}

	public final String getDescription()
	{
		return this.description;
	}

	public final String getName()
	{
		return this.name;
	}
}
