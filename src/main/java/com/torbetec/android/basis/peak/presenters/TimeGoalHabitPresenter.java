/*
 * Presents habits whose goal is a clock time stored as "HH:mm" text. The goal, pending goal and
 * progress label all parse that text and re-format it through DateUtil.formatTime. They fall back
 * to the missing-data string when the value is null or cannot be parsed, and parse failures are
 * also sent to the log and Crashlytics. Progress text instead formats the day's actual value
 * through DateUtil.formatTimeString and hands the whole sentence to HabitUtil.highlightSpans.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.HabitUtil;
import com.torbetec.android.core.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Presenter for Time goal habits:
 */
public class TimeGoalHabitPresenter extends HabitPresenter
{
	private static final String tag = TimeGoalHabitPresenter.class.getSimpleName();

	public TimeGoalHabitPresenter( final Habit habit )
	{
		super( habit );
	}

	@Override
	protected final String getProgressLabel( final Date date, final Resources resources )
	{
		// The label shows the goal time, not the day's recorded value, so date is not read.
		Comparable goalValue = this.habit.getGoalValue();
		if ( null == goalValue )
		{
			return resources.getString( R.string.missing_data );
		}
		else
		{
			// "24:00" becomes "23:59" because lenient parsing would read it as midnight and show
			// the start of the day instead of its end. formatTime below applies the same
			// mapping.
			String timeString = goalValue.equals( "24:00" ) ? "23:59" : goalValue.toString();
			SimpleDateFormat formatter = new SimpleDateFormat( "HH:mm" );
			try
			{
				Date time = formatter.parse( timeString );
				String formattedTime = DateUtil.formatTime( time );
				return formattedTime;
			}
			catch ( ParseException pe )
			{
				Log.warn( tag, null, pe );

				Crashlytics.logException( new Exception( "Unable to parse time in habit: value=" + goalValue + ", habit=" + this.habit, pe ) );

				// Unlike the null branch, this fallback reads the application context's resources
				// instead of the ones passed in.
				return Global.INSTANCE.appContext().getString( R.string.missing_data );
			}
		}
	}

	@Override
	protected final String getGoalValueText( final Context context )
	{
		return formatTime( this.habit.getGoalValue() );
	}

	@Override
	public final String getPendingGoalText( Context context )
	{
		return formatTime( this.habit.getPendingGoalValue() );
	}

	/**
	 * Uses the same parsing, "24:00" mapping and fallbacks as getProgressLabel, for both the
	 * current and the pending goal value. The missing-data text always comes from the application
	 * context.
	 */
	private String formatTime( Comparable goalValue )
	{
		if ( null == goalValue )
		{
			return Global.INSTANCE.appContext().getString( R.string.missing_data );
		}
		else
		{
			// A new formatter is made on each call, since SimpleDateFormat keeps mutable parse
			// state.
			SimpleDateFormat formatter = new SimpleDateFormat( "HH:mm" );
			try
			{
				Date time = formatter.parse( goalValue.equals( "24:00" ) ? "23:59" : goalValue.toString() );
				String formattedTime = DateUtil.formatTime( time );
				return formattedTime;
			}
			catch ( ParseException pe )
			{
				Log.warn( tag, null, pe );

				Crashlytics.logException( new Exception( "Unable to parse time in habit: value=" + goalValue + ", habit=" + this.habit, pe ) );

				return Global.INSTANCE.appContext().getString( R.string.missing_data );
			}
		}
	}

	@Override
	public final SpannableString getProgressText( final Date date, final Resources resources, final Context context )
	{
		String value = getActualValue( date );

		if ( null == value )
		{
			// A missing day yields the plain missing-data text with no spans.
			return new SpannableString( resources.getString( R.string.missing_data ) );
		}
		String formatted = DateUtil.formatTimeString( value );
		String progressValue = resources.getString( R.string.time_goal_progress_number, formatted );
		// The whole formatted sentence is the only text passed for highlighting.
		return HabitUtil.highlightSpans( progressValue, new String[]
				{ progressValue }, context );
	}
}
