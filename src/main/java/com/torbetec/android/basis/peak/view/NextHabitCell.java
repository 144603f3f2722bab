/*
 * Holds references to a habit's title, remaining text, diamond and image, a browse button, and a
 * tutorial panel with its title and dismiss image. The class has no logic, so any click handling
 * or visibility change has to come from code that uses these public fields.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.InjectView;

import com.torbetec.android.basis.peak.R;

/**
 * NextHabitCell shows the next habit together with its tutorial.
 */
public class NextHabitCell extends RelativeLayout {

    /**
     * Set by NextHabitCell$$ViewInjector, and null before injection.
     */
    @InjectView(R.id.habit_title)
    public BasisCondensedTextView habitTitle;

    @InjectView(R.id.habit_remaining)
    public BasisTextView habitRemaining;

    @InjectView(R.id.habit_diamond)
    public HabitDiamond habitDiamond;

    @InjectView(R.id.habit_diamond_image)
    public ImageView habitDiamondImage;

    @InjectView(R.id.browse_button)
    public Button browseButton;

    /**
     * Container for the tutorial content, bound from R.id.habit_habit_tutorial.
     */
    @InjectView(R.id.habit_habit_tutorial)
    public LinearLayout habitTutorial;

    @InjectView(R.id.habit_tutorial_button)
    public ImageView habitTutorialDismissButton;

    @InjectView(R.id.tutorial_title)
    public BasisCondensedTextView habitTutorialTitle;

    /**
     * The constructors just forward to RelativeLayout.
     */
    public NextHabitCell( Context context ) {
        super(context);
    }

    public NextHabitCell( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    public NextHabitCell( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }

}
