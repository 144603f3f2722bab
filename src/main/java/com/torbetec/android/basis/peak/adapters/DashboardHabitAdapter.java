/*
 * RecyclerView adapter that draws each Habit as a diamond card. A habit with a template is
 * rendered through a HabitPresenter: title, icon, progress percent, status text and a result
 * colour, with a trophy only on a win. Tapping it opens HabitDetailActivity in edit mode and sends
 * a tracking event. A habit without a template is a points placeholder whose HabitPointsStatus
 * decides between a locked card and an unlocked add-a-habit card, and tapping it opens
 * AddHabitActivity. The habit list and the per-bind currentDate field are shared between binding
 * and the click listeners, which run later.
 */
package com.torbetec.android.basis.peak.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.AddHabitActivity;
import com.torbetec.android.basis.peak.activity.HabitDetailActivity;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;
import com.torbetec.android.basis.peak.util.HabitUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.view.HabitDiamond;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

public class DashboardHabitAdapter extends RecyclerView.Adapter
{
    /**
     * The list object handed to the constructor itself, not a copy; replaceHabits changes it in
     * place.
     */
    private final List<Habit> habits;
    private Context context;
    /**
     * Refreshed on every bind. Cards and click-throughs are judged against the latest bind's
     * moment.
     */
    private Date currentDate = null;

    /**
     * The view type argument is ignored, so every row uses the same diamond layout. Inflating with
     * attachToRoot false is required because RecyclerView attaches the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mElementView = inflater.inflate(R.layout.habit_diamond_fragment, viewGroup, false);
        DashboardDiamondHabitHolder finalDiamondHolder = new DashboardDiamondHabitHolder(mElementView);
        return finalDiamondHolder;
    }

    public DashboardHabitAdapter(Context context, List<Habit> habits)
    {
        this.habits = habits;
        this.context = context;
    }

    /**
     * Clears and refills the list the adapter already holds, so the caller's original list changes
     * too. If the adapter's own list is passed in, clear empties it before addAll runs and the
     * adapter ends up with no items. Nothing is notified here, so the RecyclerView only redraws
     * after the caller notifies the adapter.
     */
    public final void replaceHabits(List<Habit> habits)
    {
        this.habits.clear();
        this.habits.addAll(habits);
    }

    /**
     * Maps each Habit.Type case to its dashboard badge drawable id; onBindViewHolder decodes the
     * returned id into the card icon.
     */
    public static class HabitIconEnumeration implements Habit.Type.Enumeration<Integer>
    {
        @Override
        public Integer wearIt()
        {
            return R.drawable.dashboard_badge_wear;
        }

        @Override
        public Integer runClub()
        {
            return R.drawable.dashboard_badge_run;
        }

        @Override
        public Integer letsRide()
        {
            return R.drawable.dashboard_badge_bike;
        }

        @Override
        public Integer consistentBedtime()
        {
            return R.drawable.dashboard_badge_bedtime;
        }

        @Override
        public Integer moreCalories()
        {
            return R.drawable.dashboard_badge_torch;
        }

        @Override
        public Integer stepItUp()
        {
            return R.drawable.dashboard_badge_step;
        }

        @Override
        public Integer regularRising()
        {
            return R.drawable.dashboard_badge_rising;
        }

        @Override
        public Integer getMoreSleep()
        {
            return R.drawable.dashboard_badge_sleep;
        }

        @Override
        public Integer morningLap()
        {
            return R.drawable.dashboard_badge_morning_lap;
        }

        @Override
        public Integer afternoonLap()
        {
            return R.drawable.dashboard_badge_afternoon_lap;
        }

        @Override
        public Integer eveningLap()
        {
            return R.drawable.dashboard_badge_evening_lap;
        }

        @Override
        public Integer moveIt()
        {
            return R.drawable.dashboard_badge_move;
        }

        @Override
        public Integer dontBeASitter()
        {
            return R.drawable.dashboard_badge_dont_sit;
        }

    }

    /**
     * Every branch resets the visibility and typeface of views it touches, because recycled
     * holders still carry whatever the previous card set. The template branch and the placeholder
     * branch show and hide different views.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        final DashboardDiamondHabitHolder dashboardHolder = (DashboardDiamondHabitHolder) holder;
        // A new factory is created on each bind, and the click listener below reuses this same
        // instance.
        final HabitPresenterFactory presenterFactory = new HabitPresenterFactory();

        // Captured on every bind, so cards follow the current day.
        currentDate = new Date();

        final Habit habit = habits.get(position);

        // A template marks a real habit card. Without one, the item is a points placeholder driven
        // only by its HabitPointsStatus.
        if (habit.getTemplate() != null)
        {
            HabitPresenter habitPresenter = presenterFactory.createPresenter(habit);

            Resources res = context.getResources();
            dashboardHolder.titleLabel.setText(habitPresenter.getName(res));
            dashboardHolder.titleLabel.setTypeface(dashboardHolder.titleLabel.getTypeface(), Typeface.NORMAL);
            // The trophy is hidden first and only win() below makes it visible again. This order
            // keeps a recycled winning card's trophy from showing on a card that has not won.
            dashboardHolder.trophyImage.setVisibility(View.GONE);

            // The badge resource comes from HabitIconEnumeration by habit type and is decoded into
            // a Bitmap on every bind.
            Bitmap image = BitmapFactory.decodeResource(context.getResources(), habit.getType().enumerate(new HabitIconEnumeration()));
            Habit.Result result = habitPresenter.getResult(currentDate);
            // Chooses the progress number colour by result. win() also has the side effect of
            // showing the trophy.
            int resultColor = result.enumerate(new Habit.Result.Enumeration<Integer>()
            {
                @Override
                public Integer noData()
                {
                    return R.color.grey_small_text;
                }

                @Override
                public Integer lose()
                {
                    return R.color.progress_failure_red;
                }

                @Override
                public Integer win()
                {
                    dashboardHolder.trophyImage.setVisibility(View.VISIBLE);
                    return R.color.progress_success_green;
                }

                @Override
                public Integer inProgress()
                {
                    return R.color.progress_in_progress_yellow;
                }
            });

            // The diamond's fill comes from the presenter's percent at the same currentDate used
            // for the result, so the fill and the colour agree.
            dashboardHolder.diamond.updateDiamond(null, habitPresenter.getProgressPercent(currentDate), result);
            dashboardHolder.habitIcon.setImageBitmap(image);
            dashboardHolder.messageLabel.setText(habitPresenter.getStatusMessage(currentDate, context.getResources()));
            dashboardHolder.messageLabel.setTypeface(dashboardHolder.messageLabel.getTypeface(), Typeface.NORMAL);
            dashboardHolder.progressNumberLabel.setText(habitPresenter.getProgressText(currentDate, context.getResources(), context));
            // Made visible again because the unlocked placeholder branch sets this label INVISIBLE
            // on a holder that may be reused here.
            dashboardHolder.progressNumberLabel.setVisibility(View.VISIBLE);
            dashboardHolder.progressNumberLabel.setTextColor(context.getResources().getColor(resultColor));
            dashboardHolder.progressDescriptionLabel.setText(habitPresenter.getGoalProgressDescription(context.getResources()));
            // The listener reads the currentDate field when tapped, not at bind time. position is
            // the value captured at this bind.
            dashboardHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent editHabit = HabitDetailActivity.newIntent(context, habit, HabitDetailActivity.Mode.EDIT);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
                    // Activity, for example an application context.
                    editHabit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(editHabit);
                    // A fresh presenter recomputes the result at click time, so the tracked Status
                    // reflects currentDate as it stands then.
                    HabitPresenter presenter = presenterFactory.createPresenter(habit);
                    Habit.Result habitResult = presenter.getResult(currentDate);
                    Tracking.trackEventPairs("HabitClickThrough",
                            Tracking.createPair("HabitTitle", habit.getTemplate().getTitle()),
                            Tracking.createPair("Status", habitResult.getName()),
                            Tracking.createPair("Position", position));
                }
            });
            // Hidden because the unlocked placeholder branch shows the plus icon on holders that
            // may be recycled into this branch.
            dashboardHolder.addHabitPlus.setVisibility(View.GONE);
        }
        else
        {
            final HabitPointsStatus habitPointsStatus = habit.getHabitPointsStatus();
            // Only the view updates made inside the callbacks matter; the values the callbacks
            // return are discarded.
            habitPointsStatus.enumerate(new HabitPointsStatus.StateEnumeration<Object>()
            {
                @Override
                public Object needsPoints(int totalPoints, int pointsToGo)
                {

                    dashboardHolder.titleLabel.setText(R.string.habit_locked_title);
                    dashboardHolder.messageLabel.setText(context.getString(R.string.habit_points_to_go, pointsToGo, context.getResources().getQuantityString(R.plurals.points, pointsToGo)));

                    Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.sm_badge_locked);
                    dashboardHolder.progressDescriptionLabel.setText(R.string.habit_locked_habit);

                    // %,d groups digits, so 12345 becomes "12,345". That is the same grouped form
                    // MessageFormat gives a number argument in ptsString, which lets
                    // highlightSpans find this substring there.
                    String pointString = String.format("%,d", totalPoints);
                    String ptsString = MessageFormat.format(context.getResources().getString(R.string.pts), totalPoints);

                    dashboardHolder.progressNumberLabel.setText(HabitUtil.highlightSpans(ptsString, new String[]{pointString}, context));
                    dashboardHolder.progressNumberLabel.setVisibility(View.VISIBLE);
                    dashboardHolder.addHabitPlus.setVisibility(View.GONE);
                    dashboardHolder.trophyImage.setVisibility(View.GONE);
                    // Diamond fill is the share of points earned: 300 earned and 700 to go gives
                    // 300/1000 = 0.3, times 100 is 30. When both are 0, the float division yields
                    // NaN and the int cast turns it into 0.
                    dashboardHolder.diamond.updateDiamond(null, ((int) ((((float) totalPoints / (totalPoints + pointsToGo)) * 100))), Habit.Result.IN_PROGRESS);
                    dashboardHolder.habitIcon.setImageBitmap(image);
                    return null;
                }

                @Override
                public Object habitsAvailable(int pointsNeeded)
                {
                    dashboardHolder.titleLabel.setText(R.string.habit_unlocked_title);
                    dashboardHolder.messageLabel.setText(R.string.good_work);

                    Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.sm_badge_unlocked);
                    dashboardHolder.progressDescriptionLabel.setText(R.string.habit_add_habit);
                    // INVISIBLE rather than GONE keeps the label's space in the layout while the
                    // plus icon is shown.
                    dashboardHolder.progressNumberLabel.setVisibility(View.INVISIBLE);
                    dashboardHolder.addHabitPlus.setVisibility(View.VISIBLE);
                    // An unlocked slot is drawn as a full diamond in the win style.
                    dashboardHolder.diamond.updateDiamond(null, 100, Habit.Result.WIN);
                    dashboardHolder.habitIcon.setImageBitmap(image);
                    dashboardHolder.trophyImage.setVisibility(View.GONE);
                    return true;
                }

                // Sets no views, so this card keeps whatever the holder last displayed apart from
                // the typefaces and click listener set below.
                @Override
                public Object allHabitsUnlocked(int pointsEarned)
                {
                    return false;
                }
            });


            // Typefaces are reset to NORMAL for every placeholder state, including
            // allHabitsUnlocked, which sets nothing else.
            dashboardHolder.titleLabel.setTypeface(dashboardHolder.titleLabel.getTypeface(), Typeface.NORMAL);
            dashboardHolder.messageLabel.setTypeface(dashboardHolder.messageLabel.getTypeface(), Typeface.NORMAL);
            // The points status is read when tapped, through the final habitPointsStatus captured
            // at bind.
            dashboardHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stays true only for HABITS_AVAILABLE or any state not checked below.
                    // NEEDS_POINTS and ALL_HABITS_UNLOCKED both turn it false.
                    boolean userHasDismissedAddHabitPrompt = true;

                    if (!habitPointsStatus.getState().equals(HabitPointsStatus.State.HABITS_AVAILABLE))
                    {
                        if (habitPointsStatus.getState().equals(HabitPointsStatus.State.NEEDS_POINTS))
                        {
                            userHasDismissedAddHabitPrompt = false;
                        }
                        else if (habitPointsStatus.getState().equals(HabitPointsStatus.State.ALL_HABITS_UNLOCKED))
                        {
                            userHasDismissedAddHabitPrompt = false;

                        }
                    }

                    // The flag tells AddHabitActivity whether the add-habit prompt counts as
                    // dismissed. The same new-task flag as the edit intent is needed for a
                    // non-Activity context.
                    Intent addHabit = AddHabitActivity.newIntent(context, userHasDismissedAddHabitPrompt);
                    addHabit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(addHabit);
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        return habits.size();
    }

    /**
     * Holds the card's child views for reuse. The fields are package-private so the generated
     * ViewInjector in this package can assign them.
     */
    public static class DashboardDiamondHabitHolder extends RecyclerView.ViewHolder
    {
        private View rootView;
        HabitDiamond diamond;
        ImageView habitIcon;
        TextView titleLabel;
        TextView messageLabel;
        TextView progressNumberLabel;
        TextView progressDescriptionLabel;
        ImageView trophyImage;
        ImageView addHabitPlus;

        public DashboardDiamondHabitHolder(View itemView)
        {
            super(itemView);
            rootView = itemView;
            // Fills the view fields from the inflated card through the matching ViewInjector. A
            // missing required view makes construction fail.
            ButterKnife.inject(this, rootView);
        }
    }
}
