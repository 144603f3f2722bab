/*
 * Binds five views of a LockedHabitItemCell layout by id into its public fields; reset sets those
 * fields back to null.
 */
package com.torbetec.android.basis.peak.view;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class LockedHabitItemCell$$ViewInjector<T extends LockedHabitItemCell> implements ButterKnife.Injector<T> {

    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        // Each lookup fails with the quoted field name if the id is missing from the layout.
        target.habitGoal = (TextView) finder.findRequiredView(source, R.id.habit_goal, "field 'habitGoal'");
        target.habitQuota = (TextView) finder.findRequiredView(source, R.id.habit_quota, "field 'habitQuota'");
        // habitTitle must be a BasisCondensedTextView in the layout, or the cast throws.
        target.habitTitle = (BasisCondensedTextView) finder.findRequiredView(source, R.id.habit_title, "field 'habitTitle'");
        target.habitDiamond = (HabitDiamond) finder.findRequiredView(source, R.id.habit_diamond, "field 'habitDiamond'");
        target.habitDiamondImage = (ImageView) finder.findRequiredView(source, R.id.habit_diamond_image,
            "field 'habitDiamondImage'");
    }

    /**
     * Clears exactly the fields that inject sets.
     */
    @Override public void reset(T target) {
        target.habitGoal = null;
        target.habitQuota = null;
        target.habitTitle = null;
        target.habitDiamond = null;
        target.habitDiamondImage = null;
    }
}
