/*
 * Connects the habit screens to the server. Every public method runs one or two web calls on the
 * supplied executor and returns a Promise of the result. Reads map server records into UI Habit
 * objects through transformers. Writes turn a Habit's pending goal into either a numeric score or
 * a clock score. Pausing and unpausing first look up the server habit by key, then, in a chained
 * step, change its state by the id found.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v2.HabitTemplate;
import com.torbetec.android.basis.peak.data.transformer.HabitTransformer;
import com.torbetec.android.basis.peak.data.transformer.HabitsDayHabitToHabitTransformer;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebHabit;
import com.torbetec.android.basis.peak.web.data.WebHabitScore;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteHabitService implements HabitService {
    private static final String TAG = RemoteHabitService.class.getName();
    private final ExecutorService executor;
    /**
     * Maps server habit type strings to Habit.Type. It is given to each HabitTransformer built in
     * getHabitsOn.
     */
    private final Transformer<String, Habit.Type> habitTypeTransformer;
    private final Transformer<HabitTemplate, Habit> habitTransformer;

    public RemoteHabitService(ExecutorService executor, Transformer<String, Habit.Type> habitTypeTransformer,
            Transformer<HabitTemplate, Habit> habitTransformer) {
        this.executor = executor;
        this.habitTypeTransformer = habitTypeTransformer;
        this.habitTransformer = habitTransformer;
    }

    /**
     * Loads the server's week view for date and maps each habit through a new HabitTransformer
     * built with the type transformer. Lists.mapChecked is used here, and call() declares
     * ParseException for this path.
     */
    @Override
    public final Promise<List<Habit>> getHabitsOn(final Date date) {
        return new FutureTaskPromise(this.executor, new Callable<List<Habit>>() {
            @Override
            public List<Habit> call() throws IOException, AuthenticationException, ParseException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                return Lists.mapChecked(new HabitTransformer(RemoteHabitService.this.habitTypeTransformer), caller.getHabitsWeek(date).content.habits);
            }
        });
    }

    /**
     * Works like getHabitsOn but uses the day view for date and a
     * HabitsDayHabitToHabitTransformer, which needs no type transformer.
     */
    @Override
    public final Promise<List<Habit>> getHabitsFrom(final Date date) {
        return new FutureTaskPromise(this.executor, new Callable<List<Habit>>() {
            @Override
            public List<Habit> call() throws IOException, AuthenticationException, ParseException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                return Lists.mapChecked(new HabitsDayHabitToHabitTransformer(), caller.getHabitsDay(date).content.habits);
            }
        });
    }

    /**
     * Returns the habit templates the server offers, mapped with the injected template transformer
     * through Lists.map. No ParseException is declared on this path.
     */
    @Override
    public final Promise<List<Habit>> getHabits() {
        return new FutureTaskPromise(this.executor, new Callable<List<Habit>>() {
            @Override
            public List<Habit> call() throws IOException, AuthenticationException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                return Lists.map(RemoteHabitService.this.habitTransformer, caller.getHabitTemplates().content.habits);
            }
        });
    }

    /**
     * Sends the habit's pending goal to the server by id and resolves with the server's updated
     * WebHabit.
     */
    @Override
    public final Promise<WebHabit> syncHabit(final Habit habit) {
        return new FutureTaskPromise(this.executor, new Callable<WebHabit>() {
            @Override
            public WebHabit call() throws IOException, AuthenticationException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                return caller.updateHabit(habit.getId(), habit.getPendingGoalValue());
            }
        });
    }

    @Override
    public final Promise<Void> saveHabit(final Habit habit) {
        return new FutureTaskPromise(this.executor, new Callable<Void>() {
            @Override
            public Void call() throws ParseException, IOException, AuthenticationException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                // The server habit is fetched first because the score update is keyed by its
                // template_id, not by the UI habit id.
                WebHabit webHabit = caller.getHabit(habit.getId());
                WebHabitScore score = null;
                Comparable goalValue = habit.getPendingGoalValue();
                // Any goal that is not a String containing a colon is sent as a float parsed from
                // its text, for example 8 or "7.5"; text that is not a number throws
                // NumberFormatException out of call(). A String such as "07:30" is parsed with
                // HH:mm, and the calendar fields fill a clock score.
                if (!(goalValue instanceof String) || !((String)goalValue).contains(":")) {
                    score = new WebHabitScore.FloatScore();
                    ((WebHabitScore.FloatScore)score).value = Float.valueOf(goalValue.toString());
                } else {
                    score = new WebHabitScore.ClockScore();
                    Date hourMinute = new SimpleDateFormat("HH:mm").parse((String)goalValue);
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(hourMinute);
                    ((WebHabitScore.ClockScore)score).hours = calendar.get(11);
                    ((WebHabitScore.ClockScore)score).minutes = calendar.get(12);
                }
                caller.updateHabitScore(webHabit.template_id, score);
                return null;
            }
        });
    }

    /**
     * Delegates with paused set to true, so this call sends a pause state change for the habit.
     */
    @Override
    public final Promise<Void> updateHabit(Habit habit) {
        return setHabitPaused(habit, true);
    }

    /**
     * Delegates with paused set to false, so this call sends an unpause state change for the
     * habit.
     */
    @Override
    public final Promise<Void> deleteHabit(Habit habit) {
        return setHabitPaused(habit, false);
    }

    /**
     * Runs in two steps. The first task looks up the server habit by the UI habit's key and yields
     * its id. The chained transformer then sends the paused state for that id. It wraps network
     * and authentication failures in RuntimeException because transform() declares no checked
     * exceptions.
     */
    private Promise<Void> setHabitPaused(final Habit habit, final boolean paused) {
        return new FutureTaskPromise(this.executor, new Callable<String>() {
            @Override
            public String call() throws IOException, AuthenticationException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                return caller.getHabitByKey(habit.getId()).id;
            }
        }).then(new Transformer<String, Void>() {
            @Override
            public Void transform(String id) {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                try {
                    caller.updateHabitState(id, paused);
                } catch (IOException | AuthenticationException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                return null;
            }
        }, new Action<Exception>() {
            @Override
            public void perform(Exception e) {
                String prefix = "Exception while ";
                String action = paused ? "pause" : "unpause";
                new StringBuilder(prefix).append(action).append(" habit");
            }
        });
    }
}
