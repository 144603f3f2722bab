/*
 * ButterKnife view injector for HabitDetailActivity. inject finds each view by its id in source
 * through the finder and casts it into the activity's matching public field. reset clears all
 * those fields back to null. findRequiredView fails when an id is missing, so the layout must
 * contain every id listed here. A view of the wrong class fails the cast with ClassCastException.
 */
package com.torbetec.android.basis.peak.activity;

import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.HabitDiamond;

public class HabitDetailActivity$$ViewInjector<T extends com.torbetec.android.basis.peak.activity.HabitDetailActivity> implements ButterKnife.Injector<T>
{
    /**
     * Reached through ButterKnife.inject(this) in onCreate, after setContentView has set the
     * layout. The quoted field name appears in the error raised when a view is not found.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        target.habitGoal = (TextView) finder.findRequiredView(source, R.id.habit_goal, "field 'habitGoal'");
        target.habitQuota = (TextView) finder.findRequiredView(source, R.id.habit_quota, "field 'habitQuota'");
        target.habitTitle = (TextView) finder.findRequiredView(source, R.id.habit_title, "field 'habitTitle'");
        target.habitDescription = (TextView) finder.findRequiredView(source, R.id.habit_description, "field 'habitDescription'");
        target.habitDiamond = (HabitDiamond) finder.findRequiredView(source, R.id.habit_diamond, "field 'habitDiamond'");
        target.habitDiamondImage = (ImageView) finder.findRequiredView(source, R.id.habit_diamond_image, "field 'habitDiamondImage'");
        target.habitGoalText = (TextView) finder.findRequiredView(source, R.id.habit_goal_text, "field 'habitGoalText'");
        target.moreInfoButton = (TextView) finder.findRequiredView(source, R.id.more_info_button, "field 'moreInfoButton'");
        target.nudgeDescription = (TextView) finder.findRequiredView(source, R.id.nudge_description, "field 'nudgeDescription'");
        target.moreInfoTitle = (TextView) finder.findRequiredView(source, R.id.more_info_title, "field 'moreInfoTitle'");
        target.moreInfoText = (TextView) finder.findRequiredView(source, R.id.more_info_text, "field 'moreInfoText'");
        target.goalMinus = (ImageView) finder.findRequiredView(source, R.id.goal_minus, "field 'goalMinus'");
        target.goalPlus = (ImageView) finder.findRequiredView(source, R.id.goal_plus, "field 'goalPlus'");
        target.goalEditIndicator = (TextView) finder.findRequiredView(source, R.id.goal_edit_indicator, "field 'goalEditIndicator'");
        // nudgeSwitch is required even for habits whose nudge container is hidden, so the layout
        // must always include it.
        target.nudgeSwitch = (SwitchCompat) finder.findRequiredView(source, R.id.nudge_switch, "field 'nudgeSwitch'");
    }

    /**
     * Nulls every bound field. After this, any listener or callback that touches the views throws
     * NullPointerException.
     */
    @Override public void reset(T target)
    {
        target.habitGoal = null;
        target.habitQuota = null;
        target.habitTitle = null;
        target.habitDescription = null;
        target.habitDiamond = null;
        target.habitDiamondImage = null;
        target.habitGoalText = null;
        target.moreInfoButton = null;
        target.nudgeDescription = null;
        target.moreInfoTitle = null;
        target.moreInfoText = null;
        target.goalMinus = null;
        target.goalPlus = null;
        target.goalEditIndicator = null;
        target.nudgeSwitch = null;
    }
}
