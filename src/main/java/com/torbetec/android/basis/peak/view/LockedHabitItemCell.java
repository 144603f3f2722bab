/*
 * Layout for a locked habit that only holds references to its title, goal, quota and diamond
 * views; it adds no behaviour and registers no click listener.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.torbetec.android.basis.peak.R;

/**
 * LockedHabitItemCell shows a locked habit.
 */
public class LockedHabitItemCell extends RelativeLayout {

    /**
     * These fields are set by LockedHabitItemCell$$ViewInjector and stay null until it runs.
     */
    @InjectView(R.id.habit_goal)
    public TextView habitGoal;

    @InjectView(R.id.habit_quota)
    public TextView habitQuota;

    @InjectView(R.id.habit_title)
    public BasisCondensedTextView habitTitle;

    @InjectView(R.id.habit_diamond)
    public HabitDiamond habitDiamond;

    @InjectView(R.id.habit_diamond_image)
    public ImageView habitDiamondImage;

    /**
     * All three constructors only pass their arguments on to RelativeLayout.
     */
    public LockedHabitItemCell( Context context ) {
        super(context);
    }

    public LockedHabitItemCell( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    public LockedHabitItemCell( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }

}
