/*
 * Chooses the status text for one day's result. A win gives good_work, and a loss or missing data
 * gives keep_trying. Only an in-progress result uses the type's message resource, filled with the
 * presenter's progress label for the stored date.
 */
package com.torbetec.android.basis.peak.presenters;

import android.content.res.Resources;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;

import java.util.Date;

class ProgressMessageEnumeration implements Habit.Result.Enumeration<String>
{
	private int messageResId;
	private Date date;

	private HabitPresenter presenter;
	private Resources resources;

	ProgressMessageEnumeration(HabitPresenter presenter, Resources resources, int messageResId, Date date)
	{
		this.presenter = presenter;
		this.resources = resources;
		this.messageResId = messageResId;
		this.date = date;
	}
	@Override
	public String win()
	{
		return this.resources.getString( R.string.good_work );
	}
	@Override
	public String lose()
	{
		return this.resources.getString( R.string.keep_trying );
	}
	@Override
	public String inProgress()
	{
		// getProgressLabel is protected; this call compiles because the class shares the
		// presenter's package.
		return this.resources.getString( this.messageResId, this.presenter
				.getProgressLabel( this.date, this.resources ) );
	}
	@Override
	public String noData()
	{
		return this.resources.getString( R.string.keep_trying );
	}
}
