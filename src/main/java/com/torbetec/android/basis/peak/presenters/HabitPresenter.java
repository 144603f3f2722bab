/*
 * Turns a Habit into the strings, styled text, badge drawables and numbers a habit screen shows,
 * and subclasses decide how the goal and the day's progress are worded. Most public methods switch
 * on the habit's type through Habit.Type.enumerate, with one callback per type that returns a
 * resource. Per-date methods turn the date into a Habit.Day by its day of the week through getDay,
 * which reuses one Calendar field, and fall back to zero, null or NODATA when that day is absent.
 * The styled methods render HTML resource text, find the goal value inside the rendered text and
 * put a TypefaceSpan in the book font over it; a value that cannot be found is reported to
 * Crashlytics instead of being thrown.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.TypefaceSpan;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.TypefaceUtil;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class HabitPresenter
{
	/**
	 * Habit whose type, goal, quota and per-weekday days drive every method; subclasses read it
	 * directly.
	 */
	protected final Habit habit;

	/**
	 * Reused by every getDay call, which overwrites its time first. Being a GregorianCalendar in
	 * the default time zone and locale, it decides which weekday a date falls on, and so which Day
	 * is read.
	 */
	private final Calendar calendar;

	public HabitPresenter( final Habit habit )
	{
		this.habit = habit;
		this.calendar = new GregorianCalendar();
	}

	/**
	 * Short text for the day's progress; ProgressMessageEnumeration.inProgress passes it as the
	 * format argument of the type's progress message resource.
	 */
	protected abstract String getProgressLabel( Date date, final Resources resources );

	public abstract SpannableString getProgressText( Date date, final Resources resources, final Context context );

	/**
	 * Fraction of the day's goal as stored on the day; a weekday with no entry counts as 0 instead
	 * of failing.
	 */
	public final float getProgress( Date date )
	{
		Habit.Day day = getDay( date );
		return null != day ? day.getProgress() : 0f;
	}

	/**
	 * Rounds the fraction to a whole percent: 0.456 gives 45.6 and then 46. A missing day gives 0,
	 * because getProgress returns 0f.
	 */
	public final int getProgressPercent( Date date )
	{
		return Math.round( getProgress( date ) * 100 );
	}

	public final Habit.Result getResult( Date date )
	{
		final Habit.Day day = getDay( date );
		// A missing day is logged as a non-fatal exception with the habit id, type, number of days
		// and the date, so the caller still gets NODATA and can show a message instead of
		// crashing.
		if ( null == day )
		{
			Crashlytics.logException( new IllegalStateException( "Missing day: habit_id=" + habit.getId() + ", habit_type=" + habit
					.getType() + ", days_size=" + habit.getDays().size() + ", day=" + date ) );
			return Habit.Result.NODATA;
		}
		else
		{
			return day.getResult();
		}
	}

	/**
	 * One fixed description resource per type callback; no date or day state is read.
	 */
	public final String getGoalProgressDescription( final Resources resources )
	{
		return habit.getType().enumerate(
				new Habit.Type.Enumeration<String>()
				{

					@Override
					public String stepItUp()
					{
						return resources.getString( R.string.steps_per_day_goal_progress_description );
					}

					@Override
					public String consistentBedtime()
					{
						return resources.getString( R.string.consistent_bedtime_goal_progress_description );
					}

					@Override
					public String regularRising()
					{
						return resources.getString( R.string.regular_rising_goal_progress_description );
					}

					@Override
					public String eveningLap()
					{
						return resources.getString( R.string.evening_stroll_goal_progress_description );
					}

					@Override
					public String morningLap()
					{
						return resources.getString( R.string.morning_stroll_goal_progress_description );
					}

					@Override
					public String afternoonLap()
					{
						return resources.getString( R.string.afternoon_stroll_goal_progress_description );
					}

					@Override
					public String dontBeASitter()
					{
						return resources.getString( R.string.reduce_inactivity_goal_progress_description );
					}

					@Override
					public String runClub()
					{
						return resources.getString( R.string.new_habit_run_goal_progress_description );
					}

					@Override
					public String letsRide()
					{
						return resources.getString( R.string.new_habit_bike_goal_progress_description );
					}

					@Override
					public String moreCalories()
					{
						return resources.getString( R.string.burn_more_calories_goal_progress_description );
					}

					@Override
					public String moveIt()
					{
						return resources.getString( R.string.more_day_activity_goal_progress_description );
					}

					@Override
					public String getMoreSleep()
					{
						return resources.getString( R.string.more_night_sleep_goal_progress_description );
					}

					@Override
					public String wearIt()
					{
						return resources.getString( R.string.wear_and_sync_full_time_goal_progress_description );
					}
				}
		);
	}

	/**
	 * Builds the status line for a date. A week whose quota is met always gets the won message,
	 * whatever the day's result. Otherwise the type picks a progress message resource, the day's
	 * result picks which text is shown, and the chosen string is parsed as HTML.
	 */
	public final Spanned getStatusMessage( final Date date, final Resources resources )
	{
		if ( habit.isQuotaMet() )
		{
			return Html.fromHtml( resources.getString( R.string.habits_week_won_message ) );
		}

		// Inside the anonymous Enumeration below, this would mean the enumeration. The presenter
		// is captured here so ProgressMessageEnumeration can call back its getProgressLabel.
		final HabitPresenter presenter = this;

		return Html.fromHtml( habit.getType().enumerate(
				new Habit.Type.Enumeration<String>()
				{
					@Override
					public String stepItUp()
					{
						// The resource id is only used when the result is in progress; the win,
						// lose and no-data branches ignore it.
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.steps_per_day_goal_progress, date ) );
					}

					@Override
					public String consistentBedtime()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.consistent_bedtime_goal_progress, date ) );
					}

					@Override
					public String regularRising()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.regular_rising_goal_progress, date ) );
					}

					@Override
					public String eveningLap()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.evening_stroll_goal_progress, date ) );
					}

					@Override
					public String morningLap()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.morning_stroll_goal_progress, date ) );
					}

					@Override
					public String afternoonLap()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.afternoon_stroll_goal_progress, date ) );
					}

					@Override
					public String dontBeASitter()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.reduce_inactivity_goal_progress, date ) );
					}

					@Override
					public String runClub()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.new_habit_run_goal_progress, date ) );
					}

					@Override
					public String letsRide()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.new_habit_bike_goal_progress, date ) );
					}

					@Override
					public String moreCalories()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.burn_more_calories_goal_progress, date ) );
					}

					@Override
					public String moveIt()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.more_day_activity_goal_progress, date ) );
					}

					@Override
					public String getMoreSleep()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.more_night_sleep_goal_progress, date ) );
					}

					@Override
					public String wearIt()
					{
						return getResult( date ).enumerate( new ProgressMessageEnumeration( presenter, resources, R.string.wear_and_sync_full_time_goal_progress, date ) );
					}
				}
		) );
	}

	/**
	 * Raw stored value for the day, or null for a missing day; subclasses format it for display.
	 */
	protected final String getActualValue( Date date )
	{
		Habit.Day day = getDay( date );
		return null != day ? day.getActualValue() : null;
	}

	/**
	 * Large badge drawable chosen by habit type alone, independent of any date.
	 */
	public final int getBadgeResId()
	{
		return habit.getType().enumerate(
				new Habit.Type.Enumeration<Integer>()
				{

					@Override
					public Integer stepItUp()
					{
						return R.drawable.large_badge_step_it_up;
					}

					@Override
					public Integer consistentBedtime()
					{
						return R.drawable.large_badge_consistent_bedtime;
					}

					@Override
					public Integer regularRising()
					{
						return R.drawable.large_badge_regular_rising;
					}

					@Override
					public Integer eveningLap()
					{
						return R.drawable.large_badge_evening_lap;
					}

					@Override
					public Integer morningLap()
					{
						return R.drawable.large_badge_morning_lap;
					}

					@Override
					public Integer afternoonLap()
					{
						return R.drawable.large_badge_afternoon_lap;
					}

					@Override
					public Integer dontBeASitter()
					{
						return R.drawable.large_badge_dont_be_a_sitter;
					}

					@Override
					public Integer runClub()
					{
						return R.drawable.large_badge_run_club;
					}

					@Override
					public Integer letsRide()
					{
						return R.drawable.large_badge_lets_ride;
					}

					@Override
					public Integer moreCalories()
					{
						return R.drawable.large_badge_torch_more_calories;
					}

					@Override
					public Integer moveIt()
					{
						return R.drawable.large_badge_move_it;
					}

					@Override
					public Integer getMoreSleep()
					{
						return R.drawable.large_badge_get_more_sleep;
					}

					@Override
					public Integer wearIt()
					{
						return R.drawable.large_badge_wear_it;
					}
				}
		);
	}

	/**
	 * Goal sentence with the goal value set in the book font. Most types fill the type's resource
	 * with getGoalValueText and search for that same text. The step and calorie types format the
	 * numeric goal themselves.
	 */
	public final Spanned getGoalText( final Resources resources, final Context context )
	{
		return habit.getType().enumerate( new Habit.Type.Enumeration<Spanned>()
		{
			public Spanned runClub()
			{
				// getGoalValueText is called again on the next line to get the search text. It has
				// to return the same string both times for the span to land on the value that was
				// substituted.
				String fullGoal = resources.getString( R.string.habit_run_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

			public Spanned letsRide()
			{
				String fullGoal = resources.getString( R.string.habit_bike_ride_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

			public Spanned moreCalories()
			{
				// The calorie goal is parsed as a float and truncated, not rounded, so a goal of
				// "2500.7" becomes 2500.
				SpannableString text = new SpannableString( Html.fromHtml( resources.getString( R.string.habit_burn_more_calories_goal, (int) Float.parseFloat( habit.getGoalValue().toString() ) ) ) );
				// The search text is the same integer with locale grouping separators, e.g. 2500
				// gives "2,500" in a US locale. It matches only when the resource prints the
				// number with grouping too; otherwise indexOf returns -1 and the text comes back
				// unstyled.
				String fourDigit = String.format( "%,d", ( (int) Float.parseFloat( habit.getGoalValue().toString() ) ) );
				// Indexes are taken from the rendered text, after Html.fromHtml has removed the
				// markup, so they line up with the spannable.
				int start = text.toString().indexOf( fourDigit );
				int last = start + fourDigit.length();
				return applyTypefaceSpan( text, start, last, context );
			}

			public Spanned dontBeASitter()
			{
				String fullGoal = resources.getString( R.string.habit_reduce_inactivity_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

			public Spanned morningLap()
			{
				// Step goals are rounded instead of truncated: "7499.6" gives 7500, both in the
				// resource and in the search string "7,500" built on the next line.
				SpannableString text = new SpannableString( Html.fromHtml( resources.getString( R.string.steps_goal, Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) ) ) );
				String fourDigit = String.format( "%1$,d", Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) );
				int start = text.toString().indexOf( fourDigit );
				int last = start + fourDigit.length();
				return applyTypefaceSpan( text, start, last, context );
			}

			public Spanned eveningLap()
			{
				// Same steps resource, rounding and search as morningLap; the lap and step types
				// differ only by which callback runs.
				SpannableString text = new SpannableString( Html.fromHtml( resources.getString( R.string.steps_goal, Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) ) ) );
				String fourDigit = String.format( "%1$,d", Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) );
				int start = text.toString().indexOf( fourDigit );
				int last = start + fourDigit.length();
				return applyTypefaceSpan( text, start, last, context );
			}

			public Spanned afternoonLap()
			{
				SpannableString text = new SpannableString( Html.fromHtml( resources.getString( R.string.steps_goal, Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) ) ) );
				String fourDigit = String.format( "%1$,d", Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) );
				int start = text.toString().indexOf( fourDigit );
				int last = start + fourDigit.length();
				return applyTypefaceSpan( text, start, last, context );
			}

			public Spanned stepItUp()
			{
				SpannableString text = new SpannableString( Html.fromHtml( resources.getString( R.string.steps_goal, Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) ) ) );
				String fourDigit = String.format( "%1$,d", Math.round( Float.valueOf( habit.getGoalValue().toString() ) ) );
				int start = text.toString().indexOf( fourDigit );
				int last = start + fourDigit.length();
				return applyTypefaceSpan( text, start, last, context );
			}

			public Spanned regularRising()
			{
				// The goal value comes from the subclass, e.g. a formatted clock time in
				// TimeGoalHabitPresenter, and is searched for unchanged.
				String fullGoal = resources.getString( R.string.habit_regular_rising_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

			public Spanned consistentBedtime()
			{
				String fullGoal = resources.getString( R.string.habit_consistent_bedtime_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

			public Spanned wearIt()
			{
				String fullGoal = resources.getString( R.string.habit_wear_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

			public Spanned moveIt()
			{
				String fullGoal = resources.getString( R.string.habit_more_day_activity_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

			public Spanned getMoreSleep()
			{
				String fullGoal = resources.getString( R.string.habit_sleep_goal, getGoalValueText( context ) );
				String goalValue = getGoalValueText( context );
				return applySpan( fullGoal, goalValue, context );
			}

		} );
	}

	/**
	 * Goal value as it appears inside the goal sentence; getGoalText searches the rendered
	 * sentence for this exact string.
	 */
	protected abstract String getGoalValueText( final Context context );

	/**
	 * Public text for the habit's pending goal; each subclass formats it.
	 */
	public abstract String getPendingGoalText( final Context context );

	/**
	 * Short display name, one string resource per type callback.
	 */
	public final String getName( final Resources resources )
	{
		return habit.getType().enumerate( new Habit.Type.Enumeration<String>()
		{
			public String runClub()
			{
				return resources.getString( R.string.run_club );
			}

			public String letsRide()
			{
				return resources.getString( R.string.bike_ride );
			}

			public String moreCalories()
			{
				return resources.getString( R.string.burn_more_calories );
			}

			public String dontBeASitter()
			{
				return resources.getString( R.string.dont_be_sitter );
			}

			public String morningLap()
			{
				return resources.getString( R.string.morning_lap );
			}

			public String eveningLap()
			{
				return resources.getString( R.string.evening_lap );
			}

			public String afternoonLap()
			{
				return resources.getString( R.string.afternoon_lap );
			}

			public String stepItUp()
			{
				return resources.getString( R.string.step_it_up );
			}

			public String consistentBedtime()
			{
				return resources.getString( R.string.regular_bedtime );
			}

			public String regularRising()
			{
				return resources.getString( R.string.regular_rising );
			}

			public String moveIt()
			{
				return resources.getString( R.string.move_it );
			}

			public String wearIt()
			{
				return resources.getString( R.string.wear_it );
			}

			public String getMoreSleep()
			{
				return resources.getString( R.string.get_more_sleep );
			}

		} );
	}

	/**
	 * Title for the type's more-info text, one string resource per type callback.
	 */
	public final String getMoreInfoTitle( final Resources resources )
	{
		return habit.getType().enumerate( new Habit.Type.Enumeration<String>()
		{
			@Override
			public String runClub()
			{
				return resources.getString( R.string.run_more_info_title );
			}

			@Override
			public String letsRide()
			{
				return resources.getString( R.string.bike_ride_more_info_title );
			}

			@Override
			public String moreCalories()
			{
				return resources.getString( R.string.burn_more_calories_more_info_title );
			}

			@Override
			public String eveningLap()
			{
				return resources.getString( R.string.evening_lap_more_info_title );
			}

			@Override
			public String afternoonLap()
			{
				return resources.getString( R.string.afternoon_lap_more_info_title );
			}

			@Override
			public String morningLap()
			{
				return resources.getString( R.string.morning_lap_more_info_title );
			}

			@Override
			public String stepItUp()
			{
				return resources.getString( R.string.step_it_up_more_info_title );
			}

			@Override
			public String regularRising()
			{
				return resources.getString( R.string.regular_rising_more_info_title );
			}

			@Override
			public String consistentBedtime()
			{
				return resources.getString( R.string.regular_bedtime_more_info_title );
			}

			@Override
			public String dontBeASitter()
			{
				return resources.getString( R.string.dont_be_sitter_more_info_title );
			}

			@Override
			public String moveIt()
			{
				return resources.getString( R.string.move_it_more_info_title );
			}

			@Override
			public String getMoreSleep()
			{
				return resources.getString( R.string.get_more_sleep_more_info_title );
			}

			@Override
			public String wearIt()
			{
				return resources.getString( R.string.wear_it_more_info_title );
			}

		} );
	}

	/**
	 * Quota line with the day count set in the book font. A quota of -1 shows "--" instead of a
	 * count. Otherwise getQuantityString picks the plural form for the quota and fills it in; for
	 * example, a quota of 3 uses the resource's form for 3 with 3 inserted.
	 */
	public final Spanned getQuotaText( final Resources resources, final Context context )
	{
		SpannableString text = new SpannableString( Html.fromHtml( resources.getString( R.string.habit_quota, habit
				.getQuota() != -1 ? resources.getQuantityString( R.plurals.numberOfDays, habit.getQuota(), habit.getQuota() ) : "--" ) ) );

		// Rebuilt with the same arguments, so the search text matches what was substituted into
		// the quota resource.
		String threeOrDash = habit.getQuota() != -1 ? resources.getQuantityString( R.plurals.numberOfDays, habit.getQuota(), habit
				.getQuota() ) : "--";
		int start = text.toString().indexOf( threeOrDash );
		int last = start + threeOrDash.length();
		return applyTypefaceSpan( text, start, last, context );
	}

	/**
	 * Formats a numeric string as a whole number for the current locale.
	 *
	 * @param number numeric value as text, may be null
	 * @return the formatted number, or "0" if number is null
	 */
	protected static String formatNumber( String number )
	{
		if ( null == number )
		{
			return "0";
		}
		else
		{
			NumberFormat n = NumberFormat
					.getInstance();
			// Parses as a float and casts to int, which drops the fraction: "1234.9" gives 1234,
			// shown as "1,234" in a US locale. A non-numeric string makes Float.parseFloat throw
			// NumberFormatException.
			return n.format( (int) Float.parseFloat( number ) );
		}
	}

	/**
	 * Maps a date to the habit's Day by weekday. Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7
	 * for Saturday, and that number is the key passed to getDays().get, so dates on the same
	 * weekday resolve to the same entry whatever week they fall in.
	 */
	private Habit.Day getDay( final Date date )
	{
		// The time must be set first, because the shared calendar still holds the previous call's
		// date.
		this.calendar.setTime( date );
		return this.habit.getDays().get( calendar.get( Calendar.DAY_OF_WEEK ) );
	}

	/**
	 * Habit title per type, drawn from a different set of resources than getName and
	 * getMoreInfoTitle.
	 */
	public final String getHabitTitle( final Resources resources )
	{
		return habit.getType().enumerate( new Habit.Type.Enumeration<String>()
		{
			@Override
			public String runClub()
			{
				return resources.getString( R.string.habit_run );
			}

			@Override
			public String letsRide()
			{
				return resources.getString( R.string.habit_bike_ride );
			}

			@Override
			public String moreCalories()
			{
				return resources.getString( R.string.habit_burn_more_calories );
			}

			@Override
			public String eveningLap()
			{
				return resources.getString( R.string.habit_evening_lap );
			}

			@Override
			public String afternoonLap()
			{
				return resources.getString( R.string.habit_afternoon_lap );
			}

			@Override
			public String morningLap()
			{
				return resources.getString( R.string.habit_morning_lap );
			}

			@Override
			public String stepItUp()
			{
				return resources.getString( R.string.habit_step_it_up );
			}

			@Override
			public String regularRising()
			{
				return resources.getString( R.string.habit_regular_rising );
			}

			@Override
			public String consistentBedtime()
			{
				return resources.getString( R.string.habit_regular_bedtime );
			}

			@Override
			public String dontBeASitter()
			{
				return resources.getString( R.string.habit_dont_be_sitter );
			}

			@Override
			public String moveIt()
			{
				return resources.getString( R.string.habit_move_it );
			}

			@Override
			public String getMoreSleep()
			{
				return resources.getString( R.string.habit_get_more_sleep );
			}

			@Override
			public String wearIt()
			{
				return resources.getString( R.string.habit_wear_it );
			}

		} );
	}

	/**
	 * Renders fullGoal as HTML, then styles the first occurrence of goalValue in the rendered text
	 * with the book font. The span is exclusive at both ends, so text inserted at its edges is not
	 * styled.
	 */
	private SpannableString applySpan( final String fullGoal, final String goalValue, final Context context )
	{
		SpannableString spannable = new SpannableString( Html.fromHtml( fullGoal ) );
		int start = spannable.toString().indexOf( goalValue );
		int last = start + goalValue.length();
		spannable
				.setSpan( new TypefaceSpan( context, TypefaceUtil.bookFontFile ), start, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Sets the book-font span only when the search found the value. A start of -1 is reported to
	 * Crashlytics and the text is returned as is, so a wording mismatch shows plain text instead
	 * of crashing.
	 */
	private SpannableString applyTypefaceSpan( final SpannableString spanText, int startIndex, int lastIndex, Context context )
	{
		if ( startIndex == -1 )
		{
			reportError( "Invalid start index:" + startIndex + " for the string:" + spanText );
		}
		else if ( lastIndex == -1 )
		{
			reportError( "Invalid last index:" + lastIndex + " for the string:" + spanText );
		}
		else
		{
			spanText
					.setSpan( new TypefaceSpan( context, TypefaceUtil.bookFontFile ), startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanText;
	}

	/**
	 * Logs a non-fatal exception with the message and returns, so callers carry on.
	 */
	private static void reportError( String message )
	{
		Crashlytics.logException( new Exception( message ) );
	}
}
