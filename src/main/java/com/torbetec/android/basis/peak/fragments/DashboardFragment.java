/*
 * Runs the dashboard screen: it loads the day's data off the main thread, shows it, and drives a
 * sync progress bar. On resume, startSync submits a FetchTask to the executor. FetchTask starts
 * the user info, day summary, today's and yesterday's habits and habit-points requests together,
 * waits for them, and posts ShowDashboard to the handler. ShowDashboard fills the summary views
 * and habit pager, then starts a highlight load that ends in ShowHighlight. Sync listener
 * callbacks map progress onto one bar split into WATCH, PROCESS and FETCH phases. After a
 * successful sync, JobStatusHandler polls job status every 3 seconds until no jobs are pending,
 * then reloads with refresh. Injection in onCreate and view binding in onCreateView must both
 * happen before the later lifecycle methods touch these fields.
 */
package com.torbetec.android.basis.peak.fragments;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.MainActivityNavigation;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SyncResult;
import com.torbetec.android.basis.peak.SyncStatusListener;
import com.torbetec.android.basis.peak.adapters.ActivityHighlightsAdapter;
import com.torbetec.android.basis.peak.adapters.DashboardHabitAdapter;
import com.torbetec.android.basis.peak.adapters.PartialActivityHighlightsAdapter;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.data.ui.Habit;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.data.ui.MetricsSummary;
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.presenters.DaySummaryStatisticsPresenter;
import com.torbetec.android.basis.peak.presenters.HabitPresenter;
import com.torbetec.android.basis.peak.service.CompletionHandler;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.service.HighlightService;
import com.torbetec.android.basis.peak.service.JobStatusService;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.service.SummaryService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.PseudoListView;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Provider;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends BasisFragment implements SyncStatusListener {
    /**
     * Set by the object graph in onCreate; all of these are null before that.
     */
    @Inject Provider<Date> currentDateProvider;
    @Inject Handler handler;
    @Inject ExecutorService executor;
    @Inject UserService userService;
    @Inject HabitService habitService;
    @Inject SummaryService summaryService;
    @Inject HighlightService highlightService;
    @Inject StatusService statusService;
    @Inject JobStatusService jobStatusService;
    @Inject PartialActivityHighlightsAdapter highlightsAdapter;
    @Inject HabitPresenterFactory habitPresenterFactory;
    @Inject PersistentWrapper persistentWrapper;

    /**
     * Assigned by the view injector in onCreateView, so they are only usable while the view
     * exists.
     */
    public TextView heartrateSummary;
    public TextView stepsSummary;
    public TextView caloriesSummary;
    public RecyclerView habitPager;
    public ProgressBar syncStatusProgressBar;
    public PseudoListView activityHighlightsView;
    public LinearLayout dashboardHabitTutorial;
    public TextView tutorialTitle;
    public TextView dashboardDate;
    public ImageView tutorialCloseButton;

    /**
     * Overlay shown when a refresh starts and hidden after data is shown or a fetch fails.
     */
    View loadingView;
    /**
     * Created by the first ShowDashboard run and reused afterwards, so later loads only swap its
     * habit list.
     */
    DashboardHabitAdapter habitAdapter;

    /**
     * Read by the highlight click listener; starts as an empty placeholder and is replaced
     * whenever a highlight loads.
     */
    ActivityHighlight selectedHighlight;
    /**
     * Kept so cancelPending can stop an in-flight highlight load.
     */
    Promise<ActivityHighlight> highlightPromise;
    /**
     * Future of the most recently submitted FetchTask, cancelled by cancelPending.
     */
    private Future<?> syncTask;

    /**
     * Pulses the date label while a sync is in progress; loaded in onCreate.
     */
    private Animation pulseAnimation;

    /**
     * Phases of one sync in bar order; the shares in PhaseProgress add up to 1.0, which is the
     * full bar.
     */
    enum SyncPhase {
        WATCH,
        PROCESS,
        FETCH;

        /**
         * Fraction of the bar each phase fills: WATCH 0.80, PROCESS 0.15, FETCH 0.05.
         */
        private static final Map<SyncPhase, Float> PhaseProgress = new EnumMap<>(SyncPhase.class);
        static {
            PhaseProgress.put(WATCH, 0.80f);
            PhaseProgress.put(PROCESS, 0.15f);
            PhaseProgress.put(FETCH, 0.05f);
        }

        /**
         * Returns where a phase starts on the bar, as the sum of the shares of all earlier phases.
         * WATCH starts at 0, PROCESS at 0.80 and FETCH at 0.80 + 0.15 = 0.95.
         */
        public final float getOffset() {
            if (this == WATCH) {
                return 0;
            }
            else {
                // Recurses on the previous phase by ordinal, so this relies on the enum
                // declaration order matching the bar order.
                return PhaseProgress.get(SyncPhase.values()[this.ordinal()-1]) + SyncPhase.values()[this.ordinal()-1].getOffset();
            }
        }
    }

    /**
     * Number of pending jobs seen in the first poll of a round; it is the denominator of PROCESS
     * progress and 0 means no round is running.
     */
    int initialCount = 0;
    /**
     * Last scheduled poll, kept so it can be removed from the handler once processing finishes.
     */
    Runnable pollTask = null;

    // Maps the progress of one sync phase onto the whole progress bar and schedules a reset when done or failed
    static void setSyncProgress(DashboardFragment fragment, float progress, SyncPhase phase) {
        // Scales the phase-local progress into its slice and shifts it by the phase offset.
        // PROCESS at 0.5 gives (0.15 * 0.5 + 0.80) * 100 = 87.5, which becomes 87; FETCH at 1.0
        // gives 100.
        final float progressValue = (SyncPhase.PhaseProgress.get(phase) * progress + phase.getOffset()) * 100;
        // Zero, negative and values above 1 leave the bar unchanged, so -1 can signal failure
        // without moving it.
        if (progress > 0 && progress <= 1.0f) {
            fragment.syncStatusProgressBar.setProgress((int)progressValue);
        }

        // Failure (-1) or the end of the final phase hides the bar and restores the date label 500
        // ms later, so a full bar stays visible briefly.
        if (progress == -1 || (progress == 1 && phase == SyncPhase.FETCH)) {
            fragment.handler.postDelayed(new ResetProgress(fragment), 500);
        }
    }

    // Always reloads the dashboard as a refresh
    static void restartSync(DashboardFragment fragment, boolean refresh) {
        // The refresh argument is not read; this always calls startSync(true), which cancels
        // pending work and shows the loading overlay.
        fragment.startSync(true);
    }

    /**
     * Injection has to happen here, before onCreateView and onActivityCreated read the injected
     * fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The cast fails unless the hosting activity's application is a BasisApplication.
        BasisApplication app = (BasisApplication) getActivity().getApplication();
        app.getObjectGraph().inject(this);

        // Loaded once and reused by every onProgress call.
        pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse_fade);
    }

    /**
     * Every resume clears the bar and date label and starts a new data load.
     */
    @Override
    public void onResume() {
        super.onResume();

        resetProgress();
        // A non-refresh start neither cancels earlier work nor shows the loading overlay.
        startSync(false);
   }

    /**
     * Cancelling here stops background work whose results would otherwise arrive while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelPending();
    }

    /**
     * Inflates the layout and binds views; habitPager and loadingView are ready when this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.dashboard_fragment, container, false);
        // Has to run before habitPager is used on the next lines, because it assigns all the view
        // fields.
        ButterKnife.inject(this, fragmentView);

        // Built with the default orientation, which is then switched to horizontal on the next
        // line.
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        habitPager.setLayoutManager(horizontalLayoutManager);

        // Looked up directly rather than through the view injector, so this field is not cleared
        // by reset.
        loadingView = fragmentView.findViewById(R.id.loading_progress_layout);

        return fragmentView;
    }

    /**
     * Sets the date label and attaches the highlight list with an empty placeholder until the real
     * highlight loads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        updateCurrentDate();

        // A placeholder highlight with null contents lets the adapter render before any data
        // arrives.
        selectedHighlight = new ActivityHighlight(null, null);
        ActivityHighlightsAdapter adapter = highlightsAdapter.create(selectedHighlight);
        activityHighlightsView.setAdapter(adapter);
        // The listener reads selectedHighlight at click time, so it always uses the highlight most
        // recently set by ShowHighlight.
        activityHighlightsView
                .setOnItemClickListener(new PseudoListView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(PseudoListView parent, int itemIndex) {
                        // The adapter maps each row index to an item kind. Placeholder kinds
                        // navigate only, while real sleep and exercise rows also send an analytics
                        // event.
                        switch (((ActivityHighlightsAdapter) parent.getAdapter())
                                .getListItem(itemIndex))
                        {
                            case SLEEP_PLACEHOLDER:
                                ((MainActivityNavigation) getActivity())
                                        .showDateRange(-1L, -1L);
                                break;
                            case EXERCISE_PLACEHOLDER:
                                ((MainActivityNavigation) getActivity()).navigateBack();
                                break;
                            case SLEEP:
                                // Analytics building is wrapped so a JSONException only gets
                                // logged and navigation still happens afterwards.
                                try {
                                    JSONObject properties = new JSONObject();
                                    properties.put("Source", "Dashboard");
                                    properties.put("Type", "Sleep");
                                    // Duration in whole minutes from millisecond timestamps; for
                                    // example, 5,400,000 ms / 60000 = 90.
                                    long lengthMin =
                                            (selectedHighlight.sleep.getEndTime().getTime() - selectedHighlight.sleep.getStartTime().getTime()) / 60000;
                                    properties.put("LengthMinutes", lengthMin);
                                    properties.put("PctREM", Math.round(selectedHighlight.sleep.getAvgHeartRate()));
                                    properties.put("PctDeep", Math.round(selectedHighlight.sleep.getMaxHeartRate()));
                                    properties.put("PctLight", Math.round(selectedHighlight.sleep.getMinHeartRate()));
                                    properties.put("Interruptions", selectedHighlight.sleep.getCalories());
                                    properties.put("SleepScore", selectedHighlight.sleep.getRecovery());
                                    Global.INSTANCE.mixPanel.track("EventClickthrough", properties);
                                }
                                catch (JSONException e) {
                                    Log.error("DashboardFragment", null, e);
                                }

                                ((MainActivityNavigation) getActivity())
                                        .showDateRange(selectedHighlight.sleep.getDate().getTime(),
                                                selectedHighlight.sleep.getStartTime().getTime());
                                break;
                            // The dialog is shown before the tracking block, so a tracking failure
                            // never stops it from appearing.
                            case EXERCISE:
                                FeedDetailStaticChartDialogFragment dialog
                                        = FeedDetailStaticChartDialogFragment.newInstance(selectedHighlight.exercise);
                                showDialogIfVisible(getChildFragmentManager(), "dialog", dialog);
                                try
                                {
                                    JSONObject properties = new JSONObject();
                                    properties.put("Source", "Dashboard");
                                    long lengthMin = (selectedHighlight.exercise.getEndTime().getTime() - selectedHighlight.exercise.getStartTime().getTime()) / 60000;
                                    properties.put("LengthMinutes", lengthMin);
                                    properties.put("AvgHR", selectedHighlight.exercise.getAvgHeartRate());
                                    properties.put("Steps", selectedHighlight.exercise.getSteps());
                                    properties.put("Calories", selectedHighlight.exercise.getCalories());
                                    // Uses float division before rounding, so 3000 steps over 30
                                    // minutes gives 100.
                                    properties.put("StepsPerMin", Math.round(selectedHighlight.exercise.getSteps() / (float) lengthMin));
                                    properties.put("CaloriesPerMin", Math.round(selectedHighlight.exercise.getCalories() / lengthMin));
                                    properties.put("Type", Tracking.getExerciseName(selectedHighlight.exercise.getType()));

                                    Global.INSTANCE.mixPanel.track("EventClickthrough", properties);
                                }
                                catch (JSONException e) {
                                    Log.error("DashboardFragment", null, e);
                                }
                                break;
                        }
                    }
                });

    }

    /**
     * Makes the bar visible on the handler's thread when the sync reports completion.
     */
    @Override
    public final void onComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                syncStatusProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Progress reported here belongs to the WATCH phase, the first 80% of the bar.
     */
    @Override
    public final void onProgress(final float progress) {
        final DashboardFragment self = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable can run after the fragment is detached, so views are only touched
                // while it is added.
                if (self.isAdded()) {
                    syncStatusProgressBar.setVisibility(View.VISIBLE);

                    // Same mapping as setSyncProgress for WATCH, whose offset is 0: progress 0.5
                    // gives 0.80 * 0.5 * 100 = 40.
                    final float progressValue = (SyncPhase.PhaseProgress.get(SyncPhase.WATCH) * progress + SyncPhase.WATCH.getOffset()) * 100;
                    if (progress > 0 && progress <= 1.0f) {
                        syncStatusProgressBar.setProgress((int)progressValue);
                    }

                    if (progress == -1 || (progress == 1 && SyncPhase.WATCH == SyncPhase.FETCH)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                self.resetProgress();
                            }
                        }, 500);
                    }

                    // Only starts the pulse when none is running, so repeated progress calls don't
                    // restart it; updateCurrentDate later clears it and restores the date.
                    if (dashboardDate.getAnimation() == null)
                    {
                        dashboardDate.setText(getString(R.string.syncing).toUpperCase());
                        dashboardDate.startAnimation(pulseAnimation);
                    }
                }
            }
        });
    }

    /**
     * Handles the final sync result on the handler thread.
     */
    @Override
    public final void onResult(final SyncResult result) {
        final DashboardFragment self = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (result.resultCode)
                {
                    case SyncResult.SUCCESS:
                        // A stored preference decides whether a dialog about server-side
                        // processing appears before polling begins.
                        if (Global.INSTANCE.persistent.isSyncProcessingDisplayDetails())
                        {
                            long delta = 0;
                            String message = String.format(getString(R.string.server_not_finished_processing), delta);
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setMessage(message);
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                        }

                        // On success, job-status polling starts; it moves the bar through the
                        // PROCESS phase and finally reloads the dashboard.
                        jobStatusService.getJobStatus(new JobStatusHandler(self));
                        break;
                    // Any other result code counts as a failure: -1 leaves the bar as it is and
                    // schedules the reset.
                    default:
                        setSyncProgress(self, -1.0f, SyncPhase.WATCH);
                        break;
                }
            }
        });
    }

    /**
     * Synchronized on the fragment so two callers cannot interleave the cancel and the write to
     * syncTask.
     */
    private synchronized void startSync(final boolean refresh) {
        if (refresh) {
            // A refresh first cancels the previous fetch and highlight load, then shows the
            // loading overlay through the handler.
            cancelPending();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingUtil.showLoading(loadingView);
                }
            });
        }

        // Submitted to the executor because FetchTask blocks while waiting for its promises.
        syncTask = executor.submit(new FetchTask(this, refresh));
    }

    /**
     * Touches views, so callers run it on the handler thread or from a lifecycle method.
     */
    final void resetProgress() {
        syncStatusProgressBar.setVisibility(View.GONE);
        syncStatusProgressBar.setProgress(0);
        updateCurrentDate();
    }

    /**
     * Shows today's date, from the injected provider, as the dashboard label.
     */
    private void updateCurrentDate() {
        // getResources needs an attached fragment, so a detached fragment only logs a warning.
        if (isAdded()) {
            dashboardDate.clearAnimation();
            // Clearing the animation stops the pulse started in onProgress before the syncing text
            // is replaced.
            dashboardDate.setText(getResources().getString(R.string.dashboard_current_date, DateUtil.formatMonthDay(currentDateProvider.get())).toUpperCase());

        } else {
            Log.warn("DashboardFragment", "Can't update current date");
        }
    }

    /**
     * Cancels with interruption; FetchTask handles the resulting InterruptedException without
     * showing an error.
     */
    private void cancelPending() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }

        if (highlightPromise != null) {
            highlightPromise.cancel(true);
        }
    }

    /**
     * Receives one job-status poll. All polling state is kept on the fragment, so each new handler
     * instance carries on the same round.
     */
    static class JobStatusHandler  implements CompletionHandler<String[], Exception>
    {

        /**
         * Status entries are read from the end back to the last "completed" one. ["completed",
         * "running", "queued"] gives 2 pending, ["queued", "completed"] gives 0, and an empty
         * array gives 0, which counts as finished.
         */
        @Override
        public final void onResult(String[] status) {

            int pendingCount = 0;
            if (status.length > 0) {

                // count the jobs after the last completed one
                for (int i = status.length - 1; i >= 0 ; i--) {
                    if ("completed".equals(status[i])) {
                        break;
                    }
                    else {
                        pendingCount++;
                    }
                }
                // Only the first poll of a round fixes the denominator that later polls measure
                // their progress against.
                if (fragment.initialCount == 0) {
                    fragment.initialCount = pendingCount;
                }
            }

            if (pendingCount > 0)
            {
                fragment.pollTask = new PollJobStatus(this);

                // With initialCount 4 and 1 pending this is 0.75, which puts the bar at 91. If the
                // pending count grows past initialCount the value is negative, and the bar stays
                // where it was.
                final float progress = ((float)(fragment.initialCount - pendingCount) / fragment.initialCount);

                // server is not done, wait and try again later
                DashboardFragment.setSyncProgress(fragment, progress, DashboardFragment.SyncPhase.PROCESS);

                // Polls again 3 seconds later through a PollJobStatus that shares this fragment.
                fragment.handler.postDelayed(fragment.pollTask, 3000);
            }
            else {
                // server finished processing, consider sync complete
                if (fragment.pollTask != null) fragment.handler.removeCallbacks(fragment.pollTask);

                // Resetting lets the next sync's first poll set a fresh denominator.
                fragment.initialCount = 0;

                // Completes the PROCESS phase, which puts the bar at 95.
                DashboardFragment.setSyncProgress(fragment, 1.0f, DashboardFragment.SyncPhase.PROCESS);

                // The reloaded data's FetchTask then fills the FETCH phase to 100 and schedules
                // the reset.
                DashboardFragment.restartSync(fragment, true);

            }
        }

        final DashboardFragment fragment;

        @Override
        public final void onError(Exception e) {
            // A failed poll ends the round: the count is cleared and -1 schedules the bar reset.
            fragment.initialCount = 0;
            DashboardFragment.setSyncProgress(fragment, -1.0f, DashboardFragment.SyncPhase.PROCESS);
        }

        JobStatusHandler(DashboardFragment dashboardFragment) {
            super();
            fragment = dashboardFragment;
        }
    }

    /**
     * A handler callback that requests job status again, with a new JobStatusHandler bound to the
     * same fragment.
     */
    static class PollJobStatus  implements Runnable
    {
        PollJobStatus(JobStatusHandler owner) {
            this.owner = owner;
        }

        private JobStatusHandler owner;

        @Override
        public void run() {
            owner.fragment.jobStatusService.getJobStatus(new JobStatusHandler(owner.fragment));
        }
    }

    /**
     * Loads everything the dashboard shows on an executor thread and hands the results to the
     * handler thread for display.
     */
    static final class FetchTask
            implements Runnable
    {

        final DashboardFragment fragment;
        private boolean refreshRequested;


        FetchTask(DashboardFragment fragment, boolean refreshRequested) {
            this.fragment = fragment;
            this.refreshRequested = refreshRequested;

        }

        @Override
        public void run() {
            try {
                // A refresh fills the final FETCH slice to 100%, which also schedules the bar
                // reset.
                if (refreshRequested) {
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DashboardFragment.setSyncProgress(fragment, 1.0f, DashboardFragment.SyncPhase.FETCH);
                        }
                    });
                }

                // Read once, so every request in this load uses the same date.
                Date currentDateTime = fragment.currentDateProvider.get();

                // All five requests are started before the first blocking get, so waiting on one
                // never delays starting the others.
                Promise<WebUserInfo> userInfoPromise = fragment.userService.getUserInfo();
                Promise<MetricsSummary> daySummaryPromise = fragment.summaryService.getSummary(currentDateTime);
                Promise<List<com.torbetec.android.basis.peak.data.ui.Habit>> dayHabitsPromise = fragment.habitService.getHabitsFrom(currentDateTime);
                // The previous calendar day, computed with Joda-Time from the same instant.
                Promise<List<Habit>> previousDayHabitsPromise = fragment.habitService.getHabitsFrom(new DateTime(currentDateTime).minusDays(1).toDate());
                Promise<HabitPointsStatus> habitPointStatusPromise = fragment.statusService.getStatus();

                // Blocks until the user info arrives; cancellation through syncTask surfaces here
                // or at the later gets as an InterruptedException.
                final WebUserInfo userInfo = userInfoPromise.get();

                try
                {
                    JSONObject properties = new JSONObject();
                    properties.put("Screen", "Dashboard");

                    // Subtracts from the current time in seconds, so last_synced is read as epoch
                    // seconds: a gap of 600 s reports 10 minutes.
                    properties.put("MinutesSinceLastSync", (new Date().getTime()/1000 - userInfo.last_synced)/60);
                    Global.INSTANCE.mixPanel.track("ViewScreen", properties);
                }
                catch (JSONException e)
                {
                    Log.error("DashboardFragment", null, e);
                }

                MetricsSummary summary = daySummaryPromise.get();
                final List<Habit> dayHabits = dayHabitsPromise.get();
                final List<Habit> previousDayHabits = previousDayHabitsPromise.get();
                final HabitPointsStatus status = habitPointStatusPromise.get();

                // Combines both days' habits into the list the pager shows; dayHabits itself is
                // still passed along for the tutorial check.
                final List<Habit> displayedHabits = mergeHabits(dayHabits, previousDayHabits);

                // Every view update happens in ShowDashboard on the handler thread.
                fragment.handler.post(new ShowDashboard(this, dayHabits, summary, displayedHabits, status, userInfo));
            }
            catch (InterruptedException e) {
                // the task was cancelled
            }
            catch (Exception e) {
                // Any non-interrupt failure is logged, then the overlay is hidden and an error
                // dialog is shown if the fragment is still attached.
                Log.error("DashboardFragment", "Failed to fetch data", e);
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.isAdded()) {
                            LoadingUtil.hideLoading(fragment.loadingView);
                            AlertDialog.Builder detailsDialog = new AlertDialog.Builder(fragment.getActivity());
                            detailsDialog
                                    .setTitle(R.string.loading_title_failed)
                                    .setMessage(R.string.loading_details_failed);

                            AlertDialog alertDialog = detailsDialog.create();
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                        }
                    }
                });
            }

        }

        /**
         * Builds the pager list. Active sleep-type habits from the previous day come first, with
         * their day keys moved forward by one. Today's active habits follow, except for a
         * sleep-type habit whose type the previous day already supplied. The previous day's
         * non-sleep habits are left out.
         */
        private List<Habit> mergeHabits(List<com.torbetec.android.basis.peak.data.ui.Habit> dayHabits, List<com.torbetec.android.basis.peak.data.ui.Habit> previousDayHabits) {
            List<Habit> mergedHabits = new ArrayList<>();

            for (Habit habit : previousDayHabits)
            {
                // Inactive habits are skipped on both days.
                if (!habit.isActive()) continue;

                if (habit.getType() == com.torbetec.android.basis.peak.data.ui.Habit.Type.GET_MORE_SLEEP || habit.getType() == Habit.Type.CONSISTENT_BEDTIME) {
                    // Iterates over a copy because the loop writes into the habit's own day map;
                    // note that the previous day's Habit objects themselves are changed.
                    HashMap<Integer, Habit.Day> wrappedDays = new HashMap<>(habit.getDays());
                    for (Map.Entry<Integer, Habit.Day> day : wrappedDays.entrySet())
                    {
                        // Moves each key one day forward, wrapping 7 back to 1: 1 becomes 2, 6
                        // becomes 7, 7 becomes 1.
                        int newDayOfWeek = (day.getKey() % 7) + 1;
                        habit.getDays().put(newDayOfWeek, day.getValue());
                    }

                    mergedHabits.add(habit);
                }
            }

            for (Habit habit1 : dayHabits)
            {
                if (!habit1.isActive()) continue;
                // For a sleep-type habit, a previous-day habit of the same type takes priority
                // over today's.
                if (habit1.getType() == Habit.Type.GET_MORE_SLEEP || habit1.getType() == Habit.Type.CONSISTENT_BEDTIME) {
                    boolean found = false;
                    for (Habit habit2 : mergedHabits)
                    {
                        if (habit2.getType().equals(habit1.getType()))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        mergedHabits.add(habit1);
                    }
                }
                else
                {
                    // Active habits of every other type are always taken from today.
                    mergedHabits.add(habit1);
                }
            }

            return mergedHabits;
        }
    }

    /**
     * Applies one load's results to the fragment's views on the handler thread.
     */
    static final class ShowDashboard  implements Runnable
    {

        private List dayHabits;
        private MetricsSummary summary;
        private List displayedHabits;
        private HabitPointsStatus pointsStatus;
        final WebUserInfo info;
        final FetchTask outer;


        ShowDashboard(FetchTask fetchTask, List dayHabits, MetricsSummary summary, List displayedHabits, HabitPointsStatus pointsStatus, WebUserInfo info) {
            outer = fetchTask;
            this.dayHabits = dayHabits;
            this.summary = summary;
            this.displayedHabits = displayedHabits;
            this.pointsStatus = pointsStatus;
            this.info = info;
        }

        @Override
        public void run() {

            PersistentWrapper pw = outer.fragment.persistentWrapper;
            // The tutorial appears until the user dismisses it, and only when today has at most
            // one habit.
            if (!pw.containsPersistentKey("notify_tutorial_dashboard") && dayHabits.size() <= 1) {
                outer.fragment.dashboardHabitTutorial.setVisibility(View.VISIBLE);
                outer.fragment.tutorialTitle.setTypeface(outer.fragment.tutorialTitle.getTypeface(), Typeface.BOLD);
                outer.fragment.tutorialCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PersistentWrapper pw = outer.fragment.persistentWrapper;
                        // Storing the flag keeps the tutorial hidden on every later load.
                        pw.setPersistentFlag("notify_tutorial_dashboard", true);
                        outer.fragment.dashboardHabitTutorial.setVisibility(View.GONE);
                    }
                });
            }

            LoadingUtil.hideLoading(outer.fragment.loadingView);

            // Presents the day's value and two counts for the heart rate, steps and calories
            // labels.
            DaySummaryStatisticsPresenter daySummaryStatisticsPresenter
                    = new DaySummaryStatisticsPresenter(
                    summary.getValue(), summary.getPrimaryCount(), summary.getSecondaryCount());
            outer.fragment.heartrateSummary.setText(daySummaryStatisticsPresenter.getValueHtml());
            outer.fragment.stepsSummary.setText(daySummaryStatisticsPresenter.getPrimaryText());
            outer.fragment.caloriesSummary.setText(daySummaryStatisticsPresenter.getSecondaryText());

            Date currentDate = outer.fragment.currentDateProvider.get();
            // Sorting happens before the points card is added, so that card is always last.
            Collections.sort(displayedHabits, new HabitResultComparator(outer.fragment, currentDate));
            // Unless every habit is unlocked, a blank Habit carrying the points status is appended
            // as an extra pager card.
            if (!pointsStatus.getState().equals(HabitPointsStatus.State.ALL_HABITS_UNLOCKED)) {
                Habit collectHabit = new Habit(null, false, true, true, "", null, 0, null, null);
                collectHabit.setHabitPointStatus(pointsStatus);
                displayedHabits.add(collectHabit);
            }

            // The first load creates and attaches the adapter; later loads replace its list and
            // notify it.
            if (outer.fragment.habitAdapter == null) {
                outer.fragment.habitAdapter = new DashboardHabitAdapter(outer.fragment.getActivity(), displayedHabits);
                outer.fragment.habitPager.setAdapter(outer.fragment.habitAdapter);
            }
            else {
                outer.fragment.habitAdapter.replaceHabits(displayedHabits);
                outer.fragment.habitAdapter.notifyDataSetChanged();
            }

            // load highlights and bind to highlight adapter
            outer.fragment.highlightPromise
                    = outer.fragment.highlightService.getHighlight(outer.fragment.currentDateProvider.get());

            // A failed highlight load is ignored, so the placeholder highlight stays; success runs
            // HighlightLoaded.
            outer.fragment.highlightPromise
                    .then(new HighlightLoaded(this),
                    new Action<Exception>() {
                        @Override
                        public void perform(Exception value) {
                            // highlight load failures are ignored
                        }
                    });
        }


    }

    /**
     * Promise callback that passes the loaded highlight to the handler thread.
     */
    static final class HighlightLoaded implements Transformer
    {


        HighlightLoaded(ShowDashboard parentRunnable) {
            parent = parentRunnable;
        }

        final ShowDashboard parent;

        @Override
        public final Object transform(Object obj) {
            ActivityHighlight highlight = (ActivityHighlight)obj;
            // The callback's thread is not tied to the handler, so the view update is posted
            // there.
            parent.outer.fragment.handler.post(new ShowHighlight(this, highlight));
            return null;
        }
    };

    /**
     * Shows a loaded highlight in the highlights list.
     */
    static final class ShowHighlight  implements Runnable
    {

        ShowHighlight(HighlightLoaded owner, ActivityHighlight highlight) {
            this.owner = owner;
            this.highlight = highlight;
        }

        private HighlightLoaded owner;
        private ActivityHighlight highlight;

        @Override
        public void run() {
            // Updated before the adapter is swapped, so a click on the new rows reads the new
            // highlight.
            owner.parent.outer.fragment.selectedHighlight = highlight;
            ActivityHighlightsAdapter highlightsAdapter =
                    owner.parent.outer.fragment.highlightsAdapter.create(highlight);
            owner.parent.outer.fragment.activityHighlightsView.setAdapter(highlightsAdapter);
        }
    }

    /**
     * Posted with a delay by setSyncProgress to hide the bar and restore the date label.
     */
    static final class ResetProgress  implements Runnable
    {
        private DashboardFragment fragment;

        ResetProgress(DashboardFragment dashboardFragment) {
            fragment = dashboardFragment;
        }

        @Override
        public void run() {
            fragment.resetProgress();
        }
    }

    /**
     * Orders habits by their result for the given date, then by progress within IN_PROGRESS.
     */
    static final class HabitResultComparator implements Comparator
    {
        private DashboardFragment fragment;
        private Date date;

        HabitResultComparator(DashboardFragment dashboardFragment, Date currentDate) {
            fragment = dashboardFragment;
            date = currentDate;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Habit h1 = (Habit)o1;
            Habit h2 = (Habit)o2;

            // Presenters are built fresh on every comparison, so the factory runs twice for each
            // pair the sort compares.
            HabitPresenter p1 = fragment.habitPresenterFactory.createPresenter(h1);
            HabitPresenter p2 = fragment.habitPresenterFactory.createPresenter(h2);

            // Uses the natural ordering of the result values.
            int primaryCmpResult = p1.getResult(date).compareTo(p2.getResult(date));
            // When both habits are IN_PROGRESS, the higher percentage sorts first: 60 against 80
            // returns 20, which places the 80% habit first.
            if (primaryCmpResult == 0 && p1.getResult(date).equals(Habit.Result.IN_PROGRESS)) {
                return (p2.getProgressPercent(date) - p1.getProgressPercent(date));
            }

            return primaryCmpResult;
        }
    }
}
