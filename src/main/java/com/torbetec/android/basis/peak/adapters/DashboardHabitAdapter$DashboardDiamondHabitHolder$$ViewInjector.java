/*
 * Generated-style ButterKnife injector that wires the eight child views of a dashboard habit card
 * into the package-private fields of DashboardDiamondHabitHolder and later clears them.
 * ButterKnife.inject, called from the holder's constructor, reaches inject here with the card's
 * root view as source. reset undoes exactly what inject set.
 */
package com.torbetec.android.basis.peak.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.view.HabitDiamond;

public class DashboardHabitAdapter$DashboardDiamondHabitHolder$$ViewInjector<T extends DashboardHabitAdapter.DashboardDiamondHabitHolder> implements ButterKnife.Injector<T>
{
    /**
     * Each lookup goes through Finder.findRequiredView, which fails with the given description
     * when the id is absent from the inflated layout. Each cast must match the widget type in that
     * layout, or a ClassCastException is thrown during binding.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        target.diamond = (HabitDiamond) finder.findRequiredView(source, R.id.habit_diamond, "field 'mHabitDiamond'");
        target.habitIcon = (ImageView) finder.findRequiredView(source, R.id.habit_icon, "field 'mHabitIcon'");
        target.titleLabel = (TextView) finder.findRequiredView(source, R.id.title_label, "field 'mTitleLabel'");
        target.messageLabel = (TextView) finder.findRequiredView(source, R.id.habit_message_label, "field 'mHabitMessageLabel'");
        target.progressNumberLabel = (TextView) finder.findRequiredView(source, R.id.habit_progress_number, "field 'mProgressNumberLabel'");
        target.progressDescriptionLabel = (TextView) finder.findRequiredView(source, R.id.habit_progress_description, "field 'mProgressDescriptionLabel'");
        target.trophyImage = (ImageView) finder.findRequiredView(source, R.id.habit_trophy_image, "field 'mTrophyImage'");
        target.addHabitPlus = (ImageView) finder.findRequiredView(source, R.id.add_habit_plus, "field 'mAddHabitPlus'");
    }

    /**
     * Nulls the same eight fields that inject assigned, so the holder no longer holds references
     * to the card's views.
     */
    @Override public void reset(T target)
    {
        target.diamond = null;
        target.habitIcon = null;
        target.titleLabel = null;
        target.messageLabel = null;
        target.progressNumberLabel = null;
        target.progressDescriptionLabel = null;
        target.trophyImage = null;
        target.addHabitPlus = null;
    }
}
