/*
 * Shows one exercise feed item in a dialog with its icon, labels, statistics and a static chart.
 * newInstance stores the exercise in the fragment arguments. onCreate injects dependencies from
 * the application's object graph, reads the exercise back and sets up the chart view. onCreateView
 * binds the layout's views and puts the chart view in its container. onStart fills the labels and
 * requests user info; only when that succeeds does it request chart data, whose result is posted
 * to the injected handler to fill the statistics and render the chart. Taps on the chart area open
 * the interactive chart activity, and the share view snapshots the chart and opens the sharing
 * activity.
 */
package com.torbetec.android.basis.peak.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.ExerciseInteractiveChartActivity;
import com.torbetec.android.basis.peak.activity.FeedItemSharingActivity;
import com.torbetec.android.basis.peak.chart.ChartViewInterface;
import com.torbetec.android.basis.peak.chart.ShadyPlainDecoratedChartView;
import com.torbetec.android.basis.peak.chart.StaticChartRenderer;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.CompletionHandler;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.ui.NetworkErrorAlert;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.BasisCondensedTextView;
import com.torbetec.android.basis.peak.web.WebExceptions;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.inject.Inject;

/**
 * Feed detail dialog fragment contains an exercise activity feed item chart.
 * 
 * @see ExerciseInteractiveChartActivity
 */
public class FeedDetailStaticChartDialogFragment extends BasisDialogFragment {
    
    /** Log tag. */
    static final String TAG = FeedDetailStaticChartDialogFragment.class.getName();
    
    // --- Dependencies ---------------------------------------------------------------------
    
    @Inject protected Resources resources;
    /**
     * Chart-data results and errors reach the views only through runnables posted here; it is a
     * different object from uiHandler.
     */
    @Inject protected Handler handler;
    @Inject protected ChartDataService chartDataService;
    /**
     * Elsewhere this is cast to View and to ShadyPlainDecoratedChartView, so the injected object
     * must be both, or a ClassCastException follows.
     */
    @Inject protected ChartViewInterface chartView;
    /**
     * Supplies the activity label text when the exercise has no workout type.
     */
    @Inject Transformer<ExerciseType, String> exerciseTypeTransformer;
    /**
     * Draws the chart once chart data arrives in onStart.
     */
    @Inject protected StaticChartRenderer staticChartRenderer;
    @Inject protected UserService userService;
    @Inject protected PlaygroundManager playgroundManager;
    
    // --- View Components ------------------------------------------------------------------
    public ImageView activityIcon;
    public BasisCondensedTextView durationLabel;
    public BasisCondensedTextView activityLabel;
    public BasisCondensedTextView heartrateValue;
    
    public BasisCondensedTextView stepsValue;
    public BasisCondensedTextView stepsAvgValue;
    
    public BasisCondensedTextView caloriesValue;
    public BasisCondensedTextView caloriesAvgValue;
    
    public FrameLayout chartContainer;
    public BasisCondensedTextView startTimeLabel;
    public BasisCondensedTextView endTimeLabel;
    public BasisCondensedTextView activityDescription;
    public ProgressBar progressBar;
    
    // --- Other ----------------------------------------------------------------------------
    
    ActivityFeedExercise feedExercise;
    
    /**
     * Bound by hand in onCreateView rather than by the view injector.
     */
    private View shareView;
    
    /**
     * Spinner handler on the main looper that the chart view receives in onResume and loses in
     * onPause. Messages with arg1 2 show the progress bar, arg1 1 hides it, and any other value is
     * ignored. The isAdded check keeps getActivity from being used while the fragment is detached.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        
        @Override
        public void handleMessage(Message message) {
            if ((message.arg1 == 2) && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // progressBar can be null after the view injector's reset, so it is
                        // checked inside the runnable, when it actually runs.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                
            }
            if ((message.arg1 == 1) && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                
            }
        }
    };
    
    /**
     * This is a single-thread executor, so snapshot jobs from repeated share taps run one after
     * another, never in parallel. It is created per fragment and shut down in onDestroy.
     */
    final ExecutorService chartExecutor = new ScheduledThreadPoolExecutor(1);
    
    // --- Static Methods  ------------------------------------------------------------------
    
    /**
     * Helper method to generate a new fragment instance.
     * 
     * @param feedExercise {@link ActivityFeedExercise} to show.
     * 
     * @return {@link FeedDetailStaticChartDialogFragment} instance.
     */
    public static FeedDetailStaticChartDialogFragment newInstance(ActivityFeedExercise feedExercise) {
        // The exercise goes into the arguments bundle, which the framework keeps when it recreates
        // the fragment; onCreate reads it back under the same key.
        FeedDetailStaticChartDialogFragment feedDetailDialogFragment = new FeedDetailStaticChartDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("ACTIVITY_FEED_EXERCISE", feedExercise);
        feedDetailDialogFragment.setArguments(args);
        return feedDetailDialogFragment;
    }
    
    // --- Life Cycle -----------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inject Dependencies.
        ((BasisApplication)getActivity().getApplication()).getObjectGraph().inject(this);
        // Store fragment state.
        feedExercise = getArguments().getParcelable("ACTIVITY_FEED_EXERCISE");
        // Store Chart View state.
        Bundle chartBundle = new Bundle();
        // On a restore, the saved-state bundle itself is reused, so the chart view gets its
        // earlier state plus the exercise; otherwise it gets a fresh bundle holding only the
        // exercise.
        if (savedInstanceState != null) {
            chartBundle = savedInstanceState;
        }
        chartBundle.putParcelable("ACTIVITY_FEED_EXERCISE", feedExercise);
        // setStyle takes effect only when called before the dialog is created, which happens after
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.Theme_Basis_Dialog);

        // The chart view is set up here once per fragment creation, before onCreateView adds it to
        // the container.
        chartView.setup(chartBundle);

    }
    
    @Override
    public void onPause() {
        // The spinner handler is cleared when pausing, so a paused chart view stops sending
        // progress messages to this fragment.
        chartView.onPause();
        ((ShadyPlainDecoratedChartView)chartView).setSpinnerHandler(null);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The handler is reattached on each resume, matching its removal in onPause.
        chartView.onResume();
        ((ShadyPlainDecoratedChartView)chartView).setSpinnerHandler(uiHandler);
    }

    
    /**
     * Writes the bitmap as a JPEG at quality 70 into the cache's sharing subfolder. The file name
     * is share_snapshot followed by the local time to the second. It returns the file, or null
     * after an IOException.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        
        FileOutputStream os = null;
        
        try {
            File fileToSaveTo = BasisFileUtil.getCacheSubDir(getActivity(), "sharing");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String dateTime = formatter.format(new Date());
            File f = new File(fileToSaveTo, "share_snapshot" + dateTime + ".jpg");
            
            os = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG,70, os);
            return f;
        } catch (IOException e) {
            Log.error(TAG, "Error saving screenshot to file, out of space?", e);
        } finally {
            // The stream is closed whether or not writing succeeded; a close failure is only
            // logged, so a written file is still returned.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Log.error(TAG, "Error closing file output stream.", e);
            }
        }
        // Reached only when the try block threw an IOException.
        return null;        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View rootView = inflater.inflate(R.layout.feed_detail_dialog_fragment, container, false);
        // Binding must come before the next line, since chartContainer is null until the view
        // injector runs.
        ButterKnife.inject(this, rootView);
        // The same chart view instance is added each time the view is created, since it is
        // injected once per fragment.
        chartContainer.addView((View)chartView);
        shareView = rootView.findViewById(R.id.share_view);
        shareView.setOnClickListener(shareClickListener);
        return rootView;
        
    }
    
    @Override
    public void onDestroy() {
        // The chart is detached before the superclass tears down.
        chartView.detach();
        
        super.onDestroy();
        ((ShadyPlainDecoratedChartView)chartView).setSpinnerHandler(null);
        // shutdown lets a queued snapshot job finish, but the executor accepts no new ones.
        chartExecutor.shutdown();
    }
    
    @Override
    public void onStart() {
        // onStart runs each time the dialog becomes visible, so the labels and the user-info and
        // chart-data requests repeat on every start.
        super.onStart();
        
        // Update Activity Icon.
        activityIcon.setImageDrawable(getResources().getDrawable(feedExercise.getWorkoutType() != null
                ? feedExercise.getWorkoutType().mIconChart
                : feedExercise.getType()
                .enumerate(new ExerciseType.Enumeration<Integer>() {
                    // enumerate calls the one callback that matches the exercise type and returns
                    // its drawable id; manual exercises use the workout icon.
                    @Override
                    public Integer onWalking() {
                        return R.drawable.activity_detail_icon_walking;
                    }
                    
                    @Override
                    public Integer onRunning() {
                        return R.drawable.activity_detail_icon_running;
                    }
                    
                    @Override
                    public Integer onManual() {
                        return R.drawable.activity_detail_icon_workout;
                    }
                    
                    @Override
                    public Integer onBiking() {
                        return R.drawable.activity_detail_icon_biking;
                    }
                    
                    @Override
                    public Integer onActive() {
                        return R.drawable.activity_detail_icon_active;
                    }
                    
                }).intValue()));
        
        // Set duration label.
        String day = DateUtil.formatMonthDay(feedExercise.getStartTime()) + getString(R.string.at)
                + DateUtil.formatTime(feedExercise.getStartTime());
        // The day part is month-day, the "at" string and the start time; the template also takes
        // the duration in minutes.
        durationLabel.setText(String.format(
                getString(R.string.activity_feed_duration_label),
                day,
                feedExercise.getDurationMinutes()));
        
        // Set activity type label.
        if (feedExercise.getWorkoutType() != null) {
            // A workout type supplies its own subtitle; without one, the label comes from the
            // injected type transformer.
            activityLabel.setText(feedExercise.getSubtitle());
        } else {
            activityLabel.setText(exerciseTypeTransformer.transform(feedExercise.getType()));
        }
        
        // Set activity description label.
        activityDescription.setText(feedExercise.getDescription());
        
        // Set activity stat labels.
        startTimeLabel.setText(formatActivityTime(getString(R.string.start), feedExercise.getStartTime()));
        // Both time labels use the same HTML template with their own start or end word.
        endTimeLabel.setText(formatActivityTime(getString(R.string.end), feedExercise.getEndTime()));
        
        // For biking, the step views become INVISIBLE rather than GONE, so they keep their layout
        // space.
        boolean bike = feedExercise.getType().equals(ExerciseType.BIKING);
        int visibility = bike ? View.INVISIBLE : View.VISIBLE;
        
        stepsValue.setVisibility(visibility);
        stepsAvgValue.setVisibility(visibility);
        
        // The user-info request only gates the chart request; the returned userInfo object is not
        // read.
        userService.getUserInfo().
        then(new Transformer<WebUserInfo, Object>() {
            
            @Override
            public Object transform(WebUserInfo userInfo) {
                // Chart data covers the exercise's start-to-end window; both callbacks post to
                // handler before touching any view.
                chartDataService.getChartDataAsync(feedExercise.getStartTime(), feedExercise.getEndTime(), new CompletionHandler<WebChartData, IOException>() {
                    
                    @Override
                    public void onResult(final WebChartData data) {
                        handler.post(new Runnable() {
                            
                            public void run() {
                                
                                data.getAllMetrics();
                                
                                // Heart rate and calories come from the feed exercise, while step
                                // totals and both averages come from the fetched chart data.
                                heartrateValue.setText(formatRounded(feedExercise
                                        .getAvgHeartRate()));

                                // The step sum is rounded and grouped for the default locale; for
                                // example 1234.6 becomes 1235, shown as 1,235 in an English
                                // locale.
                                stepsValue.setText(String.valueOf(NumberFormat.getNumberInstance(Locale.getDefault())
                                        .format(Math.round(data.metrics.steps.sum))));

                                // Set average.
                                stepsAvgValue.setText(formatMinutesLabel(data.metrics.steps.avg));
                                
                                // A missing calorie value shows as "--" through formatRounded.
                                caloriesValue.setText(formatRounded(feedExercise.getCalories()));
                                
                                // Set average.
                                caloriesAvgValue.setText(formatMinutesLabel(data.metrics.calories.avg));
                                // The chart is rendered after the labels, within the same posted
                                // runnable.
                                staticChartRenderer.render(data);


                            }
                        });
                    }
                    
                    @Override
                    public void onError(IOException e) {
                        // On error, this hides the spinner, pauses the chart and drops the spinner
                        // handler so no later progress message shows the bar again.
                        handler.post(new Runnable() {
                            public void run() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                chartView.onPause();
                                ((ShadyPlainDecoratedChartView)chartView).setSpinnerHandler(null);
                            }
                        });
                        
                        // The alert is posted separately through the same handler, so it runs
                        // after the cleanup runnable above.
                        handler.post(new NetworkErrorAlert(getActivity(), null));
                    }
                });
                // The transformer's return value is not used, so null is returned.
                return null;
            }
        }, new Action<Exception>() {
            // Failure branch of the user-info request; it performs the same cleanup and alert as
            // onError.
            @Override
            public void perform(Exception e) {
                // Any user-info failure triggers cleanup and the error alert, since the chart is
                // never requested.
                handler.post(new Runnable() {
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        chartView.onPause();
                        ((ShadyPlainDecoratedChartView)chartView).setSpinnerHandler(null);
                    }
                });
                
                handler.post(new NetworkErrorAlert(getActivity(), null));

            }
        });
        
            }
    
    /**
     * Rounds to the nearest whole number, for example 12.5 to 13, puts it in the minutes template
     * and parses the result as HTML. When the fragment is not added, getString cannot be used, so
     * an empty span is returned.
     */
    private Spanned formatMinutesLabel(float value) {
        
        if (isAdded()) {
            return Html.fromHtml(String.format(
                    getString(R.string.activity_feed_min_label),
                    String.valueOf(Math.round(value))
                    ));
        } else {
            return new SpannedString("");
        }
    }
    
    /**
     * Null becomes "--"; otherwise the value is rounded and locale-formatted, for example 142.4
     * shows as 142.
     */
    private String formatRounded(Float value) {
        return value != null
                ? String.valueOf(NumberFormat.getNumberInstance(Locale.getDefault()).format(Math.round(value)))
                : "--";
    }
    
    
    /**
     * Format time label as per provided label.
     * 
     * @param label {@link String} start or end.
     * @param time {@link Date} time.
     * 
     * @return {@link Spanned} formatted time label.
     */
    private Spanned formatActivityTime(String label, Date time) {
        // Needs an attached activity, because it reads the template through getActivity().
        return Html.fromHtml(String.format(getActivity().getString(R.string.activity_feed_time_label), 
                label,
                DateUtil.formatTime(time)));
    }

    /** 
     * Launch the interactive nav to the exercise data.
     */
    public final void openExerciseChart() {
        // The exercise travels as the EXERCISE extra; tracking is recorded after the activity is
        // started.
        Intent intent = new Intent(getActivity(), ExerciseInteractiveChartActivity.class);
        intent.putExtra("EXERCISE", feedExercise);
        
        startActivity(intent);

        // Duration is cast to long, and the other values are passed as the exercise returns them.
        Tracking.trackEventPairs("SummaryClickthrough",
            Tracking.createPair("LengthMinutes", (long) feedExercise.getDurationMinutes()),
            Tracking.createPair("Steps", feedExercise.getSteps()),
            Tracking.createPair("Calories", feedExercise.getCalories()),
            Tracking.createPair("AvgHR", feedExercise.getAvgHeartRate()),
            Tracking.createPair("StepsPerMin", feedExercise.getStepsPerMinute()),
            Tracking.createPair("CaloriesPerMin", feedExercise.getCaloriesPerMinute()),
            Tracking.createPair("Type", Tracking.getExerciseName(feedExercise.getType()))
            );
        }
    
    /**
     * Records a sharing event, then asks the chart view for a snapshot on chartExecutor. The
     * callback saves the bitmap, then opens the sharing activity with the file path and the
     * exercise.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Tracking.trackEventPairs("EventAction",
                Pair.create("Source", "SharingActivityFeedDetail")
                );
            chartView.takeSnapshot(getActivity(), chartExecutor, new BasisFragment.OnSnapshotDoneListener() {
                
                @Override
                public void onSnapshotDone(Bitmap bitmap) {
                    
                    Intent intent = new Intent(getActivity(), FeedItemSharingActivity.class);
                    Bundle extras = new Bundle();
                    
                    // If saving fails, the path extra is left out and the sharing activity
                    // receives only the exercise.
                    File bitmapFile = saveBitmapToFile(bitmap);
                    if (bitmapFile != null) {
                        extras.putString("SCREENSHOT_BITMAP_FQPN", bitmapFile.getAbsolutePath());
                    }
                    extras.putParcelable("ACTIVITY_FEED_EXERCISE", feedExercise);
                    intent.putExtras(extras);
                    getActivity().startActivity(intent);
                    
                    
                }
            });
        }
    };



}
