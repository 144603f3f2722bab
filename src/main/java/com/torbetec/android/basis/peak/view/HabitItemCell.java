/*
 * Layout for one habit in a list: its child views are bound into the public fields, and the caller
 * supplies context, position, presenter, habit and image through setters. A click opens
 * HabitDetailActivity in edit mode for the habit and records a HabitOpen tracking event with the
 * habit title, the position and the presenter's result for the current date.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.HabitDetailActivity;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;
import com.torbetec.android.basis.peak.util.Tracking;
import com.squareup.picasso.Picasso;

import java.util.Date;

/**
 * HabitItemCell shows a habit and opens its details when clicked.
 */
public class HabitItemCell extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = HabitItemCell.class.getSimpleName();

    /**
     * Filled in by HabitItemCell$$ViewInjector from the inflated layout, and null until then.
     */
    @InjectView(R.id.days_of_the_week)
    public GridView daysOfTheWeek;

    @InjectView(R.id.habit_goal)
    public TextView habitGoal;

    @InjectView(R.id.habit_quota)
    public TextView habitQuota;

    @InjectView(R.id.habit_title)
    public BasisCondensedTextView habitTitle;

    @InjectView(R.id.habit_remaining)
    public BasisTextView habitRemaining;

    @InjectView(R.id.habit_diamond)
    public HabitDiamond habitDiamond;

    @InjectView(R.id.habit_diamond_image)
    public ImageView habitDiamondImage;

    /**
     * Context set through setContext; it is used to start the activity and load the image in place
     * of the view's own context.
     */
    private Context context;
    private int position;
    private HabitPresenter presenter;
    private Habit habit;
    private int imageResId;

    public HabitItemCell( Context context ) {
        // Only the two constructors that take attributes register this view as its own click
        // listener.
        super(context);
    }

    public HabitItemCell( Context context, AttributeSet attrs ) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public HabitItemCell( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }

    @Override
    public void onClick( View v ) {
        // setContext, setHabit and setPresenter must all have been called before a click, since
        // each field is used here without a null check.
        Intent i = HabitDetailActivity.newIntent(context, habit, HabitDetailActivity.Mode.EDIT);
        // This flag lets the activity start from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        Habit.Result result = presenter.getResult(new Date());
        Tracking.trackEventPairs("HabitOpen", Pair.create("HabitTitle", habit.getTemplate().getTitle()),
            Pair.create("Position", String.valueOf(position)), Pair.create("Status", result.name()));
    }

    public final void setContext( Context context ) {
        this.context = context;
    }

    public final void setPosition( int position ) {
        this.position = position;
    }

    public final void setPresenter( HabitPresenter presenter ) {
        this.presenter = presenter;
    }

    public final void setHabit( Habit habit ) {
        this.habit = habit;
    }

    public final void setImageResource( int resId ) {
        this.imageResId = resId;
        // Needs setContext to have been called first and habitDiamondImage to be injected; Picasso
        // loads the drawable resource into that image view.
        Picasso.with(context).load(imageResId).into(habitDiamondImage);
    }
}
