/*
 * Binds the habit views of a NextHabitCell layout, plus its browse button and tutorial views, into
 * the cell's public fields by id; reset clears all eight.
 */
package com.torbetec.android.basis.peak.view;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;

public class NextHabitCell$$ViewInjector<T extends NextHabitCell> implements ButterKnife.Injector<T> {

    /**
     * Each findRequiredView call fails with the quoted field name if the layout lacks that id, and
     * the cast fails if the view has another type.
     */
    @Override public void inject( ButterKnife.Finder finder, T target, Object source ) {
        target.habitTitle = (BasisCondensedTextView) finder.findRequiredView(source, R.id.habit_title, "field 'habitTitle'");
        target.habitRemaining = (BasisTextView) finder.findRequiredView(source, R.id.habit_remaining, "field 'habitRemaining'");
        target.habitDiamond = (HabitDiamond) finder.findRequiredView(source, R.id.habit_diamond, "field 'habitDiamond'");
        target.habitDiamondImage = (ImageView) finder.findRequiredView(source, R.id.habit_diamond_image,
            "field 'habitDiamondImage'");
        target.browseButton = (Button) finder.findRequiredView(source, R.id.browse_button, "field 'browseButton'");
        // The tutorial container comes from R.id.habit_habit_tutorial, whose name differs from the
        // field name.
        target.habitTutorial = (LinearLayout) finder.findRequiredView(source, R.id.habit_habit_tutorial, "field 'habitTutorial'");
        // The dismiss field is an ImageView, so the layout has to use an image view for
        // R.id.habit_tutorial_button.
        target.habitTutorialDismissButton = (ImageView) finder.findRequiredView(source, R.id.habit_tutorial_button,
            "field 'habitTutorialDismissButton'");
        target.habitTutorialTitle = (BasisCondensedTextView) finder.findRequiredView(source, R.id.tutorial_title,
            "field 'habitTutorialTitle'");
    }

    @Override public void reset( T target ) {
        target.habitTitle = null;
        target.habitRemaining = null;
        target.habitDiamond = null;
        target.habitDiamondImage = null;
        target.browseButton = null;
        target.habitTutorial = null;
        target.habitTutorialDismissButton = null;
        target.habitTutorialTitle = null;
    }
}
