package com.torbetec.android.basis.peak.fragments;

import android.graphics.Point;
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
import com.torbetec.android.basis.peak.factories.HabitPresenterFactory;
import com.torbetec.android.basis.peak.service.HabitService;
import com.torbetec.android.basis.peak.service.HighlightService;
import com.torbetec.android.basis.peak.service.JobStatusService;
import com.torbetec.android.basis.peak.service.StatusService;
import com.torbetec.android.basis.peak.service.SummaryService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.view.PseudoListView;
import com.torbetec.android.basis.peak.wrappers.PersistentWrapper;
import com.torbetec.android.core.Log;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Provider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard screen. It loads the day's summary, habits and highlights on a background executor,
 * then shows sync progress in a single bar split across three sync phases.
 */
public class DashboardFragment extends BasisFragment implements SyncStatusListener {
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

    View loadingView;
    DashboardHabitAdapter habitAdapter;

    ActivityHighlight selectedHighlight;
    Promise<ActivityHighlight> highlightPromise;
    private Future<?> syncTask;

    private Animation pulseAnimation;

    /**
     * The phases run in declaration order, and each one owns a share of the progress bar. Their
     * shares add up to 1.0, so the bar ends at 100.
     */
    enum SyncPhase {
        WATCH,
        PROCESS,
        FETCH;

        private static final Map<SyncPhase, Float> PhaseProgress = new EnumMap<>(SyncPhase.class);
        static {
            PhaseProgress.put(WATCH, 0.80f);
            PhaseProgress.put(PROCESS, 0.15f);
            PhaseProgress.put(FETCH, 0.05f);
        }

        /**
         * This is the bar position where the phase starts: the sum of the shares of all earlier
         * phases. WATCH starts at 0, PROCESS at 0.80 and FETCH at 0.95. The method relies on WATCH
         * being first, because that is what ends the recursion.
         */
        public final float getOffset() {
            if (this == WATCH) {
                return 0;
            }
            else {
                return PhaseProgress.get(SyncPhase.values()[this.ordinal()-1]) + SyncPhase.values()[this.ordinal()-1].getOffset();
            }
        }
    }

    int initialCount = 0;
    Runnable pollTask = null;

    // Maps the progress of one sync phase onto the whole progress bar and schedules a reset when done or failed
    static void setSyncProgress(DashboardFragment fragment, float progress, SyncPhase phase) {
        final float progressValue = (SyncPhase.PhaseProgress.get(phase) * progress + phase.getOffset()) * 100;
        // Zero and negative values never move the bar, so a failure leaves the bar where it was
        // until the reset.
        if (progress > 0 && progress <= 1.0f) {
            fragment.syncStatusProgressBar.setProgress((int)progressValue);
        }

        // The bar is cleared 500 ms later, either after a failure or when FETCH completes, which
        // is the last phase.
        if (progress == -1 || (progress == 1 && phase == SyncPhase.FETCH)) {
            fragment.handler.postDelayed(new DashboardFragment$8(fragment), 500);
        }
    }

    // Always reloads the dashboard as a refresh
    static void restartSync(DashboardFragment fragment, boolean refresh) {
        fragment.startSync(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        BasisApplication app = (BasisApplication) getActivity().getApplication();
        app.getObjectGraph().inject(this);

        pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse_fade);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar is cleared before a new, non-refresh sync starts, so leftover progress from an
        // earlier visit is not shown.
        resetProgress();
        startSync(false);
   }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the fetch and the highlight load stops callbacks from reaching a paused
        // screen.
        cancelPending();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.dashboard_fragment, container, false);
        // All the public view fields are bound here. They stay null until this call.
        ButterKnife.inject(this, fragmentView);

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        habitPager.setLayoutManager(horizontalLayoutManager);

        loadingView = fragmentView.findViewById(R.id.loading_progress_layout);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        updateCurrentDate();

        // Starts out as an empty holder. The highlight load later replaces both the holder and the
        // adapter.
        selectedHighlight = new ActivityHighlight(null, null);
        ActivityHighlightsAdapter adapter = highlightsAdapter.create(selectedHighlight);
        activityHighlightsView.setAdapter(adapter);
        activityHighlightsView
                .setOnItemClickListener(new PseudoListView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(PseudoListView parent, int itemIndex) {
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
                                try {
                                    JSONObject properties = new JSONObject();
                                    properties.put("Source", "Dashboard");
                                    properties.put("Type", "Sleep");
                                    // The length is in whole minutes, with the millisecond
                                    // difference truncated by the integer division.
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
                            case EXERCISE:
                                // Opens a chart for the selected exercise.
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
     * Progress from the watch sync is reported within the WATCH phase. For example, 0.5 gives 0.80
     * * 0.5 * 100 = 40.
     */
    @Override
    public final void onProgress(final float progress) {
        final DashboardFragment self = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may already be detached when the posted runnable runs.
                if (self.isAdded()) {
                    syncStatusProgressBar.setVisibility(View.VISIBLE);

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

                    // The pulse starts only once, so repeated progress calls don't restart it.
                    if (dashboardDate.getAnimation() == null)
                    {
                        dashboardDate.setText(getString(R.string.syncing).toUpperCase());
                        dashboardDate.startAnimation(pulseAnimation);
                    }
                }
            }
        });
    }

    @Override
    public final void onResult(final SyncResult result) {
        final DashboardFragment self = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Result code 0 is success. It moves on to polling the server job status, which is
                // the PROCESS phase. Any other code marks the sync as failed.
                switch (result.resultCode)
                {
                    case 0:
                        if (Global.INSTANCE.persistent.isSyncProcessingDisplayDetails())
                        {
                            long delta = 0;
                            String message = String.format(getString(R.string.server_not_finished_processing), delta);
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setMessage(message);
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();
                        }

                        jobStatusService.getJobStatus(new DashboardFragment$5(self));
                        break;
                    default:
                        setSyncProgress(self, -1.0f, SyncPhase.WATCH);
                        break;
                }
            }
        });
    }

    /**
     * This is synchronized so that a cancel and its resubmit don't interleave between threads. A
     * refresh cancels any running fetch first and shows the loading view.
     */
    private synchronized void startSync(final boolean refresh) {
        if (refresh) {
            cancelPending();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingUtil.showLoading(loadingView);
                }
            });
        }

        // The task handle is kept so that onPause and the next refresh can cancel it.
        syncTask = executor.submit(new DashboardFragment$7(this, refresh));
    }

    /**
     * Must run on the UI thread, because it touches views.
     */
    final void resetProgress() {
        syncStatusProgressBar.setVisibility(View.GONE);
        syncStatusProgressBar.setProgress(0);
        updateCurrentDate();
    }

    /**
     * getResources needs an attached fragment. When the fragment is detached, the call only logs.
     */
    private void updateCurrentDate() {
        if (isAdded()) {
            dashboardDate.clearAnimation();
            dashboardDate.setText(getResources().getString(R.string.dashboard_current_date, DateUtil.formatMonthDay(currentDateProvider.get())).toUpperCase());

        } else {
            Log.warn("DashboardFragment", "Can't update current date");
        }
    }

    /**
     * Interrupts the running fetch, which then ends quietly through its InterruptedException
     * branch.
     */
    private void cancelPending() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }

        if (highlightPromise != null) {
            highlightPromise.cancel(true);
        }
    }
}
