/*
 * Reads a notification feed entry from its JSON. The title, message and habit name each come from
 * a nested object, with a fixed fallback when a value is missing. createIntent turns the habit
 * name and start time into an intent that opens MainActivity.
 */
package com.torbetec.android.basis.peak.data.ui;

import android.content.Context;
import android.content.Intent;

import com.torbetec.android.basis.peak.activity.MainActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedNotification extends ActivityFeedItem
{
	public ActivityFeedNotification(final JSONObject json)
	{
		super(json);
	}

	public final String getTitle()
	{
		// Kept when the "notification" object or its "title" is missing, because the JSONException
		// is swallowed.
		String title = "Notification";
		try
		{
			title = this.json.getJSONObject("notification").getString("title");
		}
		catch (final JSONException ignored)
		{

		}

		return title;
	}

	public final String getMessage()
	{
		String title = "See website for details";
		try
		{
			title = this.json.getJSONObject("notification").getString("message");
		}
		catch (final JSONException ignored)
		{

		}

		return title;
	}

	public final Intent createIntent(final Context context)
	{
		final String habitName = this.getHabitName();
		// A missing habit, which getHabitName reports as an empty string, yields no intent, so
		// callers receive null.
		if ((habitName == null) || (habitName.isEmpty()))
		{
			return null;
		}

		final Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habitName);

		long startMillis;
		try
		{
			// "start" is in seconds and is scaled to milliseconds; for example, 1,000 becomes
			// 1,000,000. When "start" is missing, the current time is used instead.
			startMillis = this.getStartSeconds() * 1000L;
		}
		catch (final JSONException ex)
		{
			startMillis = (new Date()).getTime();
		}

		intent.putExtra("com.torbetec.android.basis.intent.date_millis", startMillis);
		return intent;
	}

	public final String getHabitName()
	{
		String name = "";
		try
		{
			name = this.json.getJSONObject("habit").getString("name");
		}
		catch (final JSONException ignored)
		{

		}

		return name;
	}
}
