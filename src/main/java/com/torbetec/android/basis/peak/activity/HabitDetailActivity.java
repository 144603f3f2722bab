/*
 * Shows one habit so the user can add it or edit it. onCreate reads a Habit and a Mode from the
 * launching Intent and builds a HabitPresenter, which fills in the texts, the progress diamond and
 * the badge. The minus and plus buttons step the habit's pending goal. In EDIT mode each step
 * syncs the habit through HabitService, updates the edit indicator and records an analytics event.
 * For the DONT_BE_A_SITTER type on firmware at least sitterNudgeMinVersion, the sitter nudge is
 * pushed to the watch through WatchManager, and the result comes back in nudgeCallback. Watch
 * connect events arrive on the Otto bus only between onResume and onPause. The add or pause action
 * saves or updates the habit and returns to MainActivity.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.HabitDiamond;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.FirmwareVersion;
import com.torbetec.android.ble.events.WatchConnectEvent;
import com.torbetec.android.ble.events.WatchDisconnectEvent;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Provider;

import org.json.JSONException;
import org.json.JSONObject;

public class HabitDetailActivity extends BasisActivity
{
    private static final String TAG = HabitDetailActivity.class.getName();

    /**
     * These views are bound by ButterKnife.inject in onCreate through the view injector. They stay
     * null until then, so nothing may touch them before setContentView and injection have run.
     */
    public TextView habitGoal;
    public TextView habitQuota;
    public TextView habitTitle;
    public TextView habitDescription;
    public HabitDiamond habitDiamond;
    public ImageView habitDiamondImage;
    public TextView habitGoalText;
    public TextView moreInfoButton;
    public TextView nudgeDescription;
    public TextView moreInfoTitle;
    public TextView moreInfoText;
    public ImageView goalMinus;
    public ImageView goalPlus;
    public TextView goalEditIndicator;
    public SwitchCompat nudgeSwitch;

    /**
     * Filled from the application object graph in onCreate, right after the views are bound and
     * before the presenter is created.
     */
    @Inject HabitService habitService;
    @Inject HabitPresenterFactory habitPresenterFactory;
    @Inject Provider<Date> dateProvider;
    @Inject WatchManager watchManager;
    @Inject Bus bus;

    /**
     * Deserialized from the "habit" extra. The goal buttons change it in place, and this same
     * object is passed to syncHabit, saveHabit and updateHabit.
     */
    private Habit habit;
    private Mode mode;
    private HabitPresenter habitPresenter;

    /**
     * Both flags are set near the end of onCreate, after the listeners are attached but before any
     * click can run. nudgeAvailable also decides whether onResume and onPause register with the
     * bus. It never changes after onCreate, so registration and unregistration stay paired.
     */
    private boolean isDontBeASitterHabit = false;
    private boolean nudgeAvailable = false;

    /**
     * ADD keeps goal changes local until the add action saves the habit. EDIT syncs each change at
     * once and offers a pause action instead.
     */
    public static enum Mode
    {
        ADD,
        EDIT
    }

    /**
     * Mode is stored by name and parsed back with Mode.valueOf in onCreate, so a launch without a
     * "mode" extra makes onCreate throw. The habit is read back with getSerializableExtra.
     */
    public static Intent newIntent(Context context, Habit habit, Mode mode)
    {
        Intent intent = new Intent(context, HabitDetailActivity.class);
        intent.putExtra("mode", mode.name());
        intent.putExtra("habit", habit);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_detail_activity);
        // Views are bound before the object graph injects the services, and both happen before
        // createPresenter and the setText calls that rely on them.
        ButterKnife.inject(this);
        ((BasisApplication) getApplication()).getObjectGraph().inject(this);

        habit = (Habit) getIntent().getSerializableExtra("habit");
        mode = Mode.valueOf(getIntent().getStringExtra("mode"));

        habitPresenter = habitPresenterFactory.createPresenter(habit);

        Resources res = getResources();

        habitGoal.setText(habitPresenter.getGoalText(res, this));
        habitQuota.setText(habitPresenter.getQuotaText(res, this));
        habitTitle.setText(habitPresenter.getName(res));
        habitDescription.setText(habitPresenter.getMoreInfoTitle(res));
        habitGoalText.setText(habitPresenter.getPendingGoalText(this));

        Date date = dateProvider.get();
        // A locked habit always shows an empty diamond at 0 percent with the WIN result. Any other
        // habit takes its progress and result from the presenter for the provider's current date.
        if (habit.isLocked())
        {
            habitDiamond.updateDiamond(null, 0, Habit.Result.WIN);
        }
        else
        {
            habitDiamond.updateDiamond(null, habitPresenter.getProgressPercent(date), habitPresenter.getResult(date));
        }

        habitDiamondImage.setImageResource(habitPresenter.getBadgeResId());

        // The green indicator with next week's Monday is shown only when editing a habit whose
        // pending goal differs from its active goal.
        if (mode.equals(Mode.EDIT) && habit.getGoalValue() != habit.getPendingGoalValue() &&
            !habit.getGoalValue().equals(habit.getPendingGoalValue()))
        {
            goalEditIndicator.setText(getString(R.string.habit_edit_update_time, DateUtil.formatNextWeekMonday(dateProvider.get())));
            goalEditIndicator.setTextColor(getResources().getColor(R.color.basis_green));
        }

        moreInfoTitle.setTypeface(moreInfoTitle.getTypeface(), Typeface.BOLD);
        moreInfoTitle.setText(habitPresenter.getMoreInfoTitle(res));
        moreInfoText.setText(habitPresenter.getHabitTitle(res));

        if (mode.equals(Mode.ADD))
        {
            showMessage(R.string.habits_add_habit);
        }
        else
        {
            showMessage(R.string.habit_edit);
        }

        // Kept so the anonymous listeners can pass the activity to the presenter as the Context
        // for formatting.
        final HabitDetailActivity activity = this;
        goalMinus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // After the step, each button is disabled once the goal reaches its limit. At the
                // maximum, plus is off and minus stays on, so the user can't step past either
                // bound.
                habit.decrementGoal();

                habitGoalText.setText(habitPresenter.getPendingGoalText(activity));
                goalPlus.setEnabled(!habit.isAtMaxGoal());
                goalMinus.setEnabled(!habit.isAtMinGoal());

                // In ADD mode nothing below runs: the changed goal reaches the backend only
                // through saveHabit in the add action.
                if (mode.equals(Mode.EDIT))
                {
                    // Update sitter nudge goal
                    if (nudgeAvailable)
                    {
                        // The new goal is resent only when the nudge is already on and the watch
                        // is connected, so the watch's sitter timeout follows the edited goal.
                        // When disconnected, the watch is not updated here.
                        if (BGDeviceManager.isConnected() && nudgeSwitch.isChecked())
                        {
                            WatchManager.setSitterNudge(nudgeCallback, nudgeSwitch.isChecked(), getPendingGoalAsInt());
                        }
                    }

                    // Sync pending goal value with backend
                    habitService.syncHabit(habit)
                                .then(new Transformer()
                                {
                                    // Runs after the sync succeeds; no failure handler is passed.
                                    // The indicator update is posted with runOnUiThread because it
                                    // touches views.
                                    @Override public Object transform(Object data)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override public void run()
                                            {
                                                goalEditIndicator.setText(getString(R.string.habit_edit_update_time, DateUtil
                                                    .formatNextWeekMonday(dateProvider.get())));
                                                goalEditIndicator.setTextColor(getResources().getColor(R.color.basis_green));
                                            }
                                        });
                                        return null;
                                    }
                                }, null);

                    // Analytics
                    try
                    {
                        // A fresh presenter is built from the changed habit so the Status reflects
                        // the new goal for today. A JSONException is only logged, and the goal
                        // change still stands.
                        JSONObject props = new JSONObject();
                        props.put("HabitTitle", habit.getTemplate().getTitle());
                        props.put("Status", habitPresenterFactory.createPresenter(habit).getResult(dateProvider.get()).name());

                        Global.INSTANCE.mixPanel.track("HabitEdit", props);
                    }
                    catch (JSONException e)
                    {
                        Log.error(TAG, "JSONException: " + e.getMessage());
                    }
                }
            }
        });

        // Same as the minus handler but with incrementGoal, so any change to one should be made to
        // both.
        goalPlus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                habit.incrementGoal();

                habitGoalText.setText(habitPresenter.getPendingGoalText(activity));
                goalPlus.setEnabled(!habit.isAtMaxGoal());
                goalMinus.setEnabled(!habit.isAtMinGoal());

                if (mode.equals(Mode.EDIT))
                {
                    // Update sitter nudge goal
                    if (nudgeAvailable)
                    {
                        if (BGDeviceManager.isConnected() && nudgeSwitch.isChecked())
                        {
                            WatchManager.setSitterNudge(nudgeCallback, nudgeSwitch.isChecked(), getPendingGoalAsInt());
                        }
                    }

                    // Sync pending goal value with backend
                    habitService.syncHabit(habit)
                                .then(new Transformer()
                                {
                                    @Override public Object transform(Object data)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override public void run()
                                            {
                                                goalEditIndicator.setText(getString(R.string.habit_edit_update_time, DateUtil
                                                    .formatNextWeekMonday(dateProvider.get())));
                                                goalEditIndicator.setTextColor(getResources().getColor(R.color.basis_green));
                                            }
                                        });
                                        return null;
                                    }
                                }, null);

                    // Analytics
                    try
                    {
                        JSONObject props = new JSONObject();
                        props.put("HabitTitle", habit.getTemplate().getTitle());
                        props.put("Status", habitPresenterFactory.createPresenter(habit).getResult(dateProvider.get()).name());

                        Global.INSTANCE.mixPanel.track("HabitEdit", props);
                    }
                    catch (JSONException e)
                    {
                        Log.error(TAG, "JSONException: " + e.getMessage());
                    }
                }
            }
        });

        moreInfoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Expanding is one-way: the button hides itself. The nudge description is shown
                // only for the sitter habit.
                moreInfoButton.setVisibility(View.GONE);
                if (isDontBeASitterHabit)
                {
                    nudgeDescription.setVisibility(View.VISIBLE);
                }
                moreInfoTitle.setVisibility(View.VISIBLE);
                moreInfoText.setVisibility(View.VISIBLE);
            }
        });

        // nudgeAvailable needs both the sitter habit type and watch firmware at least
        // sitterNudgeMinVersion.
        isDontBeASitterHabit = habit.getType() == Habit.Type.DONT_BE_A_SITTER;
        nudgeAvailable = isDontBeASitterHabit && WatchManager.getFirmwareVersion() >= WatchManager.sitterNudgeMinVersion;
        new StringBuilder("Firmware version: ").append(WatchManager.getFirmwareVersionString());
        new StringBuilder("Nudge firmware version: ").append(FirmwareVersion.format(WatchManager.sitterNudgeMinVersion));

        // The nudge row is shown for every sitter habit but is enabled only when the firmware
        // supports it. The change listener is attached only in EDIT mode; in ADD mode the switch
        // state is sent with the add action instead.
        if (isDontBeASitterHabit)
        {
            findViewById(R.id.nudge_switch_container).setVisibility(View.VISIBLE);
            findViewById(R.id.nudge_switch_separator).setVisibility(View.VISIBLE);

            nudgeSwitch.setEnabled(nudgeAvailable);
            if (nudgeAvailable && Mode.EDIT.equals(mode))
            {
                nudgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Each toggle sends the new state with the pending goal truncated to int;
                        // the outcome is handled in nudgeCallback.
                        WatchManager.setSitterNudge(nudgeCallback, isChecked, getPendingGoalAsInt());
                    }
                });
            }
        }
        else
        {
            findViewById(R.id.nudge_switch_container).setVisibility(View.GONE);
            findViewById(R.id.nudge_switch_separator).setVisibility(View.GONE);
        }
    }

    /**
     * Restores the switch from the persisted setting and matches its enabled state to the current
     * connection. Bus registration is paired with the unregister in onPause under the same flag.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (nudgeAvailable)
        {
            bus.register(this);
            nudgeSwitch.setChecked(Global.INSTANCE.persistent.hasDontBeASitterNudge());
            updateNudgeState(BGDeviceManager.isConnected());
        }
    }

    @Override
    protected void onPause()
    {
        if (nudgeAvailable)
        {
            bus.unregister(this);
        }
        super.onPause();
    }

    /**
     * On success, stores the nudge duration and reports it to tracking. The duration is the goal
     * when enabled and 0 when disabled: enabling with goal 30 stores 30, and disabling stores 0.
     * In EDIT mode, while the activity is not finishing, the switch is set to the requested state
     * on success, or to its opposite with a Snackbar on failure.
     */
    final WatchManager.OnPostExecuteSetSitterNudgeCall nudgeCallback =
        new WatchManager.OnPostExecuteSetSitterNudgeCall()
        {
            @Override public final void onSitterNudgeSet(Boolean success, boolean enabled, int goal)
            {
                if (success)
                {
                    int duration = enabled ? goal : 0;
                    Global.INSTANCE.persistent.setDontBeASitterNudgeEnabled(duration);
                    Tracking.trackEventPairs("NudgeDontBeASitter", Pair.create("duration", duration));
                    Tracking.setPeopleProperties(Pair.create("NudgeDontBeASitter", duration));
                }

                if (!isFinishing() && Mode.EDIT.equals(mode))
                {
                    // Revert the switch if the watch rejected the change
                    nudgeSwitch.setChecked(success ? enabled : !enabled);
                    if (!success)
                    {
                        Snackbar.make(findViewById(android.R.id.content), R.string.nudge_set_error, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        };

    /**
     * Only connect events with isConnected true act here. The update is posted to the UI thread
     * because it changes views.
     */
    @Subscribe
    public void onWatchConnectEvent(WatchConnectEvent event)
    {
        if (event.isConnected())
        {
            final HabitDetailActivity activity = this;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.updateNudgeState(true);
                }
            });
        }
    }

    @Subscribe
    public void onWatchDisconnectEvent(WatchDisconnectEvent event)
    {
        if (!event.isConnected())
        {
            final HabitDetailActivity activity = this;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.updateNudgeState(false);
                }
            });
        }
    }

    /**
     * The switch is enabled only while the watch is connected. When the nudge is on, the goal
     * buttons are hidden while disconnected, so the goal can't change while the watch can't be
     * updated. INVISIBLE keeps their layout space. The menu is rebuilt because onCreateOptionsMenu
     * drops the actions while disconnected.
     */
    private void updateNudgeState(boolean connected)
    {
        nudgeSwitch.setEnabled(connected);
        if (nudgeSwitch.isChecked())
        {
            goalMinus.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
            goalPlus.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);

            invalidateOptionsMenu();
        }
    }

    /**
     * Converts the pending goal through its string form and Float, truncating toward zero: "12.7"
     * gives 12. A string that isn't a number throws NumberFormatException.
     */
    private int getPendingGoalAsInt()
    {
        return Float.valueOf(habit.getPendingGoalValue().toString()).intValue();
    }

    /**
     * Actions are shown when the nudge is unavailable, or when it is available and the watch is
     * connected. Item ids 3 (add) and 4 (pause) are matched in onOptionsItemSelected, and WEAR_IT
     * habits get no pause action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!nudgeAvailable || (nudgeAvailable && BGDeviceManager.isConnected()))
        {
            if (mode == Mode.ADD)
            {
                MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, "");
                item.setIcon(R.drawable.add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            else if (mode == Mode.EDIT && !habit.getType().equals(Habit.Type.WEAR_IT))
            {
                MenuItem item = menu.add(Menu.NONE, 4, Menu.NONE, "");
                item.setIcon(R.drawable.pause).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Home always finishes the activity. In EDIT mode with edits, it first opens MainActivity
        // with CLEAR_TOP, the habit id and an alert ending in the pending goal text.
        if (item.getItemId() == android.R.id.home)
        {
            if (mode == Mode.EDIT && habit.hasBeenEdited())
            {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habit.getId());
                intent.putExtra("HABITS_HOME_ALERT_MESSAGE",
                    getString(R.string.habits_home_delayed_alert_message) + habitPresenter.getPendingGoalText(this));
                startActivity(intent);
            }

            finish();
        }
        else if (item.getItemId() == 3)
        {
            // The switch state and goal are sent to the watch before saving. On success the
            // activity returns to MainActivity and finishes; on failure it silently stays on
            // screen.
            if (nudgeAvailable && BGDeviceManager.isConnected())
            {
                WatchManager.setSitterNudge(nudgeCallback, nudgeSwitch.isChecked(), getPendingGoalAsInt());
            }

            final HabitDetailActivity activity = this;

            habitService.saveHabit(habit).then(new Transformer()
            {
                @Override public Object transform(Object data)
                {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habit.getId());
                    startActivity(intent);
                    activity.finish();
                    return null;
                }
            }, new Action()
            {
                @Override public void perform(Object data)
                {
                    // Failures are ignored
                }
            });
        }
        else if (item.getItemId() == 4)
        {
            // Pausing turns the watch nudge off with goal 0 before the habit is updated.
            // Navigation afterwards matches the add action.
            if (nudgeAvailable && BGDeviceManager.isConnected())
            {
                WatchManager.setSitterNudge(nudgeCallback, false, 0);
            }

            final HabitDetailActivity activity = this;

            habitService.updateHabit(habit).then(new Transformer()
            {
                @Override public Object transform(Object data)
                {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habit.getId());
                    startActivity(intent);
                    activity.finish();
                    return null;
                }
            }, new Action()
            {
                @Override public void perform(Object data)
                {
                    // Failures are ignored
                }
            });
        }
        else
        {
            // Any other item, such as an unknown id, is left to the superclass.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
