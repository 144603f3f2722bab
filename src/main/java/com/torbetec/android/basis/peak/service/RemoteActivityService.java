/*
 * Loads sleep, exercise and day-feed data from the web API on the given executor and converts the
 * responses into UI models with transformers. getSleepAsync reports through a CompletionHandler;
 * the other three methods return a FutureTaskPromise that runs a Callable on the same executor.
 * The Promise methods return null if the promise cannot be constructed. getFeedDay is not final,
 * so a subclass can replace where day data comes from.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v2.DayResponse;
import com.torbetec.android.basis.peak.data.api.v2.ExerciseActivity;
import com.torbetec.android.basis.peak.data.api.v2.SleepActivity;
import com.torbetec.android.basis.peak.data.transformer.DayResponseToActivityFeedDayTransformer;
import com.torbetec.android.basis.peak.data.ui.ActivityExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivitySleep;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.web.WebController;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteActivityService implements ActivityService {

    @SuppressWarnings("unused")
    private static final String logTag = RemoteActivityService.class.getSimpleName();

    /**
     * Protected so a subclass can schedule its own calls on the same executor.
     */
    protected final ExecutorService executor;
    private SleepActivityToActivitySleepTransformer sleepTransformer;
    private ExerciseActivityToActivityExerciseTransformer exerciseTransformer;
    private DayResponseToActivityFeedDayTransformer dayTransformer;

    public RemoteActivityService(ExecutorService executor) {
        this.executor = executor;
        this.sleepTransformer = new SleepActivityToActivitySleepTransformer();
        this.exerciseTransformer = new ExerciseActivityToActivityExerciseTransformer();
        this.dayTransformer = new DayResponseToActivityFeedDayTransformer();
    }

    @Override
    public final void getSleepAsync(final String sleepId, final CompletionHandler<ActivitySleep, IOException> handler) {
        // The request and the handler callback both run on an executor thread, not on the caller's
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WebController.Caller caller = Global.INSTANCE.web.newCaller();
                try {
                    SleepActivity activity = caller.getSleepActivity(sleepId);
                    ActivitySleep activitySleep = sleepTransformer.transform(activity);
                    handler.onResult(activitySleep);
                } catch (IOException e) {
                    handler.onError(e);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.onError(new IOException(e));
                }
            }
        });
    }

    @Override
    public final Promise<ActivitySleep> getSleep(final String sleepId) {
        // Stays null if the constructor throws, so callers of these Promise methods must allow for
        // a null result.
        FutureTaskPromise<ActivitySleep> promise = null;
        try {
            // request the detail for the sleep id
            promise = new FutureTaskPromise<>(executor, new Callable<ActivitySleep>() {
                @Override
                public ActivitySleep call() throws Exception {
                    // The three Promise methods all configure their caller the same way, unlike
                    // getSleepAsync, which uses newCaller.
                    WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                    caller.setFlags(2);

                    SleepActivity activity = caller.getSleepActivity(sleepId);
                    return sleepTransformer.transform(activity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return promise;
    }

    @Override
    public final Promise<ActivityExercise> getExercise(final String exerciseId) {
        FutureTaskPromise<ActivityExercise> promise = null;
        try {
            // let's request the detail for the exercise id
            promise = new FutureTaskPromise<>(executor, new Callable<ActivityExercise>() {
                @Override
                public ActivityExercise call() throws Exception {
                    WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                    caller.setFlags(2);

                    ExerciseActivity activity = caller.getExerciseActivity(exerciseId);
                    return exerciseTransformer.transform(activity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return promise;
    }

    @Override
    public Promise<ActivityFeedDay> getFeedDay(final Date date) {
        FutureTaskPromise<ActivityFeedDay> promise = null;
        try {
            promise = new FutureTaskPromise<>(executor, new Callable<ActivityFeedDay>() {
                @Override
                public ActivityFeedDay call() throws Exception {
                    WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                    caller.setFlags(2);

                    DayResponse response = caller.getDay(date);
                    return dayTransformer.transform(response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return promise;
    }

    /**
     * Adapts the untyped Transformer interface to a typed static conversion. A wrong input type
     * fails with ClassCastException. A call such as sleepTransformer.transform(activity) with a
     * SleepActivity argument resolves at compile time to the static overload.
     */
    public static class SleepActivityToActivitySleepTransformer implements Transformer {
        @Override
        public final Object transform(Object input) {
            return transform((SleepActivity) input);
        }

        public static ActivitySleep transform(SleepActivity request) {
            return new ActivitySleep(request);
        }
    }

    public static class ExerciseActivityToActivityExerciseTransformer implements Transformer {
        @Override
        public final Object transform(Object input) {
            return transform((ExerciseActivity) input);
        }

        /**
         * Each call builds a new ActivityExercise from the API object, and the transformer keeps
         * no state.
         */
        public static ActivityExercise transform(ExerciseActivity request) {
            return new ActivityExercise(request);
        }
    }
}
