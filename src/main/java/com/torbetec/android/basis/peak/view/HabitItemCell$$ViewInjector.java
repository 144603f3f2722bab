/*
 * Looks up each view of a HabitItemCell layout by id, casts it to its field's type and stores it
 * in the matching public field; reset clears those fields again.
 */
package com.torbetec.android.basis.peak.view;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class HabitItemCell$$ViewInjector<T extends HabitItemCell> implements ButterKnife.Injector<T> {

    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        // findRequiredView fails with a message naming the quoted field when the id is missing,
        // and a view of another type fails at the cast.
        target.daysOfTheWeek = (GridView) finder.findRequiredView(source, R.id.days_of_the_week, "field 'daysOfTheWeek'");
        target.habitGoal = (TextView) finder.findRequiredView(source, R.id.habit_goal, "field 'habitGoal'");
        target.habitQuota = (TextView) finder.findRequiredView(source, R.id.habit_quota, "field 'habitQuota'");
        target.habitTitle = (BasisCondensedTextView) finder.findRequiredView(source, R.id.habit_title, "field 'habitTitle'");
        target.habitRemaining = (BasisTextView) finder.findRequiredView(source, R.id.habit_remaining, "field 'habitRemaining'");
        // habitDiamond is cast to HabitDiamond, so the layout has to use that custom view for this
        // id.
        target.habitDiamond = (HabitDiamond) finder.findRequiredView(source, R.id.habit_diamond, "field 'habitDiamond'");
        target.habitDiamondImage = (ImageView) finder.findRequiredView(source, R.id.habit_diamond_image,
            "field 'habitDiamondImage'");
    }

    /**
     * Drops all seven view references that inject set.
     */
    @Override public void reset(T target) {
        target.daysOfTheWeek = null;
        target.habitGoal = null;
        target.habitQuota = null;
        target.habitTitle = null;
        target.habitRemaining = null;
        target.habitDiamond = null;
        target.habitDiamondImage = null;
    }
}
