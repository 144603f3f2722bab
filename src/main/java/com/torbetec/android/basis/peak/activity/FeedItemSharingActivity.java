/*
 * Builds a shareable picture of one workout from the activity feed. It shows a header with date,
 * time and duration, stat fields for heart rate, steps, calories, type and duration, and a picture
 * area that layers the workout chart, a darkened greyscale static map and a camera photo in any
 * mix. onCreate reads the exercise parcelable and asks for user info and then chart data, which
 * fill the stats and start the map download; a one-shot layout listener sizes the picture area and
 * adds the injected chart view. Each toggle first replaces the live chart with a snapshot bitmap,
 * then generateImage blends the chosen layers. Share saves the whole snapshot view as a JPEG in
 * the cache "sharing" directory and sends it through a chooser with a text message.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.chart.ChartViewInterface;
import com.torbetec.android.basis.peak.chart.ShadyPlainDecoratedChartView;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.data.ui.WorkoutType;
import com.torbetec.android.basis.peak.fragments.BasisFragment;
import com.torbetec.android.basis.peak.provider.ShareFileProvider;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.CompletionHandler;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.ui.NetworkErrorAlert;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.basis.peak.util.CameraUtils;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.MapUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.util.WindowUtil;
import com.torbetec.android.basis.peak.view.BasisCondensedTextView;
import com.torbetec.android.basis.peak.web.WebExceptions;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;
import com.torbetec.android.core.util.FileUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import intel.poc.GraphView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class FeedItemSharingActivity extends BasisActivity {

    static String TAG = "FeedItemSharingActivity";

    /**
     * Request code for SharingCameraActivity; onActivityResult only loads a photo when this code
     * comes back.
     */
    static int REQUEST_CAMERA = 10001;
    @InjectView(R.id.control_chart)
    ToggleButton controlChart;
    @InjectView(R.id.control_location)
    ToggleButton controlLocation;
    @InjectView(R.id.control_photo)
    ToggleButton controlPhoto;
    @InjectView(R.id.chart_view)
    FrameLayout chartSnapshotContainer;
    @InjectView(R.id.heartrate_value)
    BasisCondensedTextView heartrateValue;
    @InjectView(R.id.steps_value)
    BasisCondensedTextView stepsValue;
    @InjectView(R.id.calories_value)
    BasisCondensedTextView caloriesValue;
    @InjectView(R.id.activity_duration)
    BasisCondensedTextView activityDuration;
    @InjectView(R.id.activity_type)
    BasisCondensedTextView activityType;
    @InjectView(R.id.snapshot_view)
    RelativeLayout snapshotView;
    @InjectView(R.id.header_date_time_duration)
    BasisCondensedTextView headDateTimeDuration;
    @InjectView(R.id.header_and_stats_layout)
    LinearLayout headerAndStats;
    @InjectView(R.id.controls)
    LinearLayout controls;

    /**
     * Set in onCreate from the "ACTIVITY_FEED_EXERCISE" entry; all later callbacks read its times,
     * type and totals without a null check.
     */
    ActivityFeedExercise feedExercise = null;
    /**
     * Picks the share message template without steps in onOptionsItemSelected.
     */
    private boolean biking = false;

    /**
     * These three are written on the chart-data callback and read inside the runnable posted to
     * dataHandler, which formats them into the stat views.
     */
    int steps = 0;
    float averageHeartrate = 0;
    float calories = 0;
    /**
     * Snapshot of the live chart, set once the chart view is swapped for an ImageView; while null,
     * generateImage leaves out the chart layer.
     */
    Bitmap chartBitmap = null;
    /**
     * Greyscale map drawn at the container's measured size by mapTarget; stays null if the map
     * never loads, and then the location layer is left out.
     */
    private Bitmap mapBitmap = null;
    /**
     * Camera photo loaded in onActivityResult.
     */
    private Bitmap photoBitmap = null;
    /**
     * Result of the last generateImage run that had at least one toggle checked; it is what the
     * on-screen ImageView shows.
     */
    private Bitmap compositeBitmap = null;
    private static int REQUEST_SHARE = 10000;
    /**
     * ImageView that takes the chart view's place in the container; generateImage writes the
     * composite into it, so a snapshot must have been taken first.
     */
    ImageView snapshotImageView = null;
    @InjectView(R.id.progress_bar_chart)
    ProgressBar progressBar;
    @Inject
    protected ChartDataService chartDataService;
    @Inject
    protected ChartViewInterface chartView;
    @Inject
    protected UserService userService;
    @Inject
    protected Handler dataHandler;
    /**
     * Spinner handler handed to the chart view while the activity is resumed: arg1 2 shows the
     * progress bar, arg1 1 hides it, other values do nothing, and messages that arrive while
     * finishing or destroyed are dropped.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 2 && !isFinishing() && !isDestroyed()) {
                // The handler already runs on the main looper, so runOnUiThread runs this body at
                // once rather than queuing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }
                });
            }

            if (msg.arg1 == 1 && !isFinishing() && !isDestroyed()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    };
    /**
     * Shared by the chart and location toggles: whether or not a snapshot was just taken, the
     * picture is recomposed with the current toggle states.
     */
    final ChartToImageListener imageListener = new ChartToImageListener() {

        @Override
        public final void onChartReady() {
            generateImage();
        }

        @Override
        public final void onChartSkipped() {
            generateImage();
        }

    };
    /**
     * Receives the static map download. It draws the image scaled to the container's measured size
     * through a colour matrix with saturation 0, which turns it grey, so it lines up at 0,0 with
     * the other layers in generateImage. Failure and preload do nothing, so mapBitmap stays null.
     */
    Target mapTarget = new Target() {
        @Override
        public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mapBitmap = Bitmap.createBitmap(chartSnapshotContainer.getMeasuredWidth(), chartSnapshotContainer.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mapBitmap);
            Paint overlayPaint = new Paint();
            ColorMatrix greyScaleMatrix = new ColorMatrix();
            greyScaleMatrix.setSaturation(0);
            overlayPaint.setColorFilter(new ColorMatrixColorFilter(greyScaleMatrix));
            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, chartSnapshotContainer.getMeasuredWidth(), chartSnapshotContainer.getMeasuredHeight(), false), 0, 0, overlayPaint);
            // Drops the field's reference after the first delivered bitmap.
            mapTarget = null;
        }

        @Override
        public final void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public final void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    @Inject
    protected Handler uiHandler;

    /**
     * True only when the bundle exists and holds the exercise key; an empty or null bundle counts
     * as having no exercise.
     */
    private static boolean hasFeedExtras(Bundle bundle) {
        return null != bundle && bundle.containsKey("ACTIVITY_FEED_EXERCISE");
    }

    /**
     * Splits millis into whole hours, then minutes and seconds from the remainders, and uses the
     * coarsest template whose leading unit is non-zero. Example: 3,725,000 ms gives 1 h, 2 min, 5
     * s and the hours template; 65,000 ms gives 1 min, 5 s and the minutes template; anything
     * under 1,000 ms gives " -- ".
     */
    static String formatDuration(long millis, Resources resources) {
        String hms = resources.getString(R.string.template_hours_minutes_seconds);
        String ms = resources.getString(R.string.template_minutes_seconds);
        String s = resources.getString(R.string.template_seconds);
        long hours = millis / TimeUnit.HOURS.toMillis(1);
        long minutes = (millis - TimeUnit.HOURS.toMillis(hours)) / TimeUnit.MINUTES.toMillis(1);
        long seconds = (millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis
                (minutes)) / TimeUnit.SECONDS.toMillis(1);

        if (hours > 0) {
            return String.format(hms, hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format(ms, minutes, seconds);
        }
        if (seconds > 0) {
            return String.format(s, seconds);
        }
        return " -- ";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Trims the sharing cache to the three newest files before this screen adds more through
        // saveBitmapToFile.
        FileUtil.keepNewestFiles(BasisFileUtil.getCacheSubDir(this, "sharing").listFiles(), 3);

        ActivityUtil.setActionBarTitle(this, getString(R.string.share));

        // The layout must be set before ButterKnife.inject, which looks the views up in it; the
        // object graph injection fills chartView, the services and the handlers used below.
        setContentView(R.layout.activity_feed_item_sharing_console);
        ((BasisApplication) getApplication()).getObjectGraph().inject(this);
        ButterKnife.inject(this);

        if (!CameraUtils.hasCamera()) {
            controlPhoto.setEnabled(false);
        }

        if (getIntent().getBooleanExtra("from_notification", false)) {
            Tracking.trackEventPairs("PushNotificationClickthrough", new Pair[]{Pair.create("PushNotificationType", "sharing")});
        }

        // if extras are in intent extras use them.
        if (hasFeedExtras(getIntent().getExtras())) {
            // Intent extras take priority over saved state, and from here savedInstanceState is
            // the source bundle for both the exercise and chartView.setup.
            savedInstanceState = getIntent().getExtras();
        }
        // use old (or stock) bundle if no intent extras.
        else if (!hasFeedExtras(savedInstanceState)) {
            Log.error(TAG, "bundle null or activity feed item not in bundle. quitting out now");
            finish();
            return;
        }

        feedExercise = savedInstanceState.getParcelable("ACTIVITY_FEED_EXERCISE");

        // The share action reads this view's drawing cache.
        snapshotView.setDrawingCacheEnabled(true);

        biking = ExerciseType.BIKING.equals(feedExercise.getType());

        headDateTimeDuration.setText(
                String.format(getString(R.string.share_title),
                        DateUtil.formatWeekdayMonthDay(feedExercise.getStartTime()),
                        DateUtil.formatHourMinute(feedExercise.getStartTime()),
                        feedExercise.getDurationMinutes())
        );

        // Gives a GraphView chart a new UUID on each creation of this screen.
        if (chartView instanceof GraphView) {
            ((GraphView) chartView).setGraphId(UUID.randomUUID());
        }
        // The chart layer starts checked, and the listener is attached afterwards, so this does
        // not start a snapshot.
        controlChart.setChecked(true);
        final FeedItemSharingActivity activity = this;
        // At least one layer must stay selected: if neither of the other toggles is checked, this
        // one is forced back on. If child 0 of the container is still the live chart, it is
        // snapshotted on the executor and swapped for an ImageView before recomposing; later
        // presses find the ImageView and recompose directly.
        controlChart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (!activity.controlPhoto.isChecked() && !activity.controlLocation.isChecked()) {
                    activity.controlChart.setChecked(true);
                } else {
                    activity.controlChart.setChecked(isChecked);
                }

                if (activity.chartSnapshotContainer.getChildAt(0) instanceof ChartViewInterface) {
                    activity.chartView.takeSnapshot(activity, activity.executor, new BasisFragment.OnSnapshotDoneListener() {
                        @Override
                        public final void onSnapshotDone(final Bitmap bitmap) {
                            if (bitmap != null) {
                                // The swap runs on the UI thread, and it is queued before the
                                // recompose that generateImage queues, so snapshotImageView and
                                // chartBitmap are set before composition reads them.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imageView = new ImageView(activity);
                                        imageView.setDrawingCacheEnabled(true);
                                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        imageView.setImageBitmap(bitmap);
                                        activity.chartSnapshotContainer.removeAllViews();
                                        activity.chartSnapshotContainer.addView(imageView);
                                        activity.chartSnapshotContainer.invalidate();
                                        activity.snapshotView.invalidate();
                                        activity.chartSnapshotContainer.forceLayout();
                                        activity.snapshotImageView = imageView;
                                        activity.chartBitmap = bitmap;
                                        // The chart view is done with once its bitmap stands in
                                        // for it.
                                        activity.chartView.detach();

                                    }
                                });
                            }
                            // Called even when the snapshot returned null, so the picture is still
                            // recomposed.
                            activity.imageListener.onChartReady();
                        }
                    });

                } else
                    activity.imageListener.onChartSkipped();

            }
        });
        // Same flow as the chart toggle: keep one layer on, snapshot the live chart once, then
        // recompose.
        controlLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (!activity.controlChart.isChecked() && !activity.controlPhoto.isChecked()) {
                    activity.controlLocation.setChecked(true);
                } else {
                    activity.controlLocation.setChecked(isChecked);
                }

                if (activity.chartSnapshotContainer.getChildAt(0) instanceof ChartViewInterface) {
                    activity.chartView.takeSnapshot(activity, activity.executor, new BasisFragment.OnSnapshotDoneListener() {
                        @Override
                        public final void onSnapshotDone(final Bitmap bitmap) {
                            if (bitmap != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imageView = new ImageView(activity);
                                        imageView.setDrawingCacheEnabled(true);
                                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        imageView.setImageBitmap(bitmap);
                                        activity.chartSnapshotContainer.removeAllViews();
                                        activity.chartSnapshotContainer.addView(imageView);
                                        activity.chartSnapshotContainer.invalidate();
                                        activity.snapshotView.invalidate();
                                        activity.chartSnapshotContainer.forceLayout();
                                        activity.snapshotImageView = imageView;
                                        activity.chartBitmap = bitmap;
                                        activity.chartView.detach();

                                    }
                                });
                            }
                            activity.imageListener.onChartReady();
                        }
                    });

                } else
                    activity.imageListener.onChartSkipped();

            }
        });

        // Same flow as the other toggles, but after the chart step a checked photo toggle opens
        // the camera instead of recomposing; unchecking it recomposes without the photo.
        controlPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (!activity.controlChart.isChecked() && !activity.controlLocation.isChecked()) {
                    activity.controlPhoto.setChecked(true);
                } else {
                    activity.controlPhoto.setChecked(isChecked);
                }
                final ChartToImageListener listener = new ChartToImageListener() {
                    @Override
                    public final void onChartReady() {
                        if (activity.controlPhoto.isChecked()) {
                            Intent intent = new Intent(activity, SharingCameraActivity.class);
                            // The camera screen gets the picture area's bounds: left and top of
                            // the container, its right edge, and the top of the controls as the
                            // bottom. Vertical values move from window coordinates to below the
                            // status bar; for example a container at window y 300 with a 75 px
                            // status bar gives top 225.
                            int[] chartLocation = new int[2];
                            activity.chartSnapshotContainer.getLocationInWindow(chartLocation);
                            int[] controlsLocation = new int[2];
                            activity.controls.getLocationInWindow(controlsLocation);
                            int offset = WindowUtil.getStatusBarHeight(activity.getApplicationContext());
                            Bundle extras = new Bundle();
                            extras.putInt("left", chartLocation[0]);
                            extras.putInt("top", chartLocation[1] - offset);
                            extras.putInt("right", activity.chartSnapshotContainer.getRight());
                            extras.putInt("bottom", controlsLocation[1] - offset);
                            intent.putExtras(extras);
                            activity.startActivityForResult(intent, REQUEST_CAMERA);
                        } else {
                            activity.generateImage();
                        }
                    }

                    @Override
                    public final void onChartSkipped() {
                        if (activity.controlPhoto.isChecked()) {
                            Intent intent = new Intent(activity, SharingCameraActivity.class);
                            int[] chartLocation = new int[2];
                            activity.chartSnapshotContainer.getLocationInWindow(chartLocation);
                            int[] controlsLocation = new int[2];
                            activity.controls.getLocationInWindow(controlsLocation);
                            int offset = WindowUtil.getStatusBarHeight(activity.getApplicationContext());
                            Bundle extras = new Bundle();
                            extras.putInt("left", chartLocation[0]);
                            extras.putInt("top", chartLocation[1] - offset);
                            extras.putInt("right", activity.chartSnapshotContainer.getRight());
                            extras.putInt("bottom", controlsLocation[1] - offset);
                            intent.putExtras(extras);
                            activity.startActivityForResult(intent, REQUEST_CAMERA);
                        } else {
                            activity.generateImage();
                        }
                    }
                };

                if (activity.chartSnapshotContainer.getChildAt(0) instanceof ChartViewInterface) {
                    activity.chartView.takeSnapshot(activity, activity.executor, new BasisFragment.OnSnapshotDoneListener() {
                        @Override
                        public final void onSnapshotDone(final Bitmap bitmap) {
                            if (bitmap != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imageView = new ImageView(activity);
                                        imageView.setDrawingCacheEnabled(true);
                                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        imageView.setImageBitmap(bitmap);
                                        activity.chartSnapshotContainer.removeAllViews();
                                        activity.chartSnapshotContainer.addView(imageView);
                                        activity.chartSnapshotContainer.invalidate();
                                        activity.snapshotView.invalidate();
                                        activity.chartSnapshotContainer.forceLayout();
                                        activity.snapshotImageView = imageView;
                                        activity.chartBitmap = bitmap;
                                        activity.chartView.detach();

                                    }
                                });
                            }
                            listener.onChartReady();
                        }
                    });

                } else {
                    listener.onChartSkipped();
                }

            }
        });

        // Chart data is only requested after user info succeeds, and covers the exercise's start
        // to end time.
        userService.getUserInfo()
                .then(new Transformer<WebUserInfo, Object>() {
                    @Override
                    public Object transform(final WebUserInfo o) {
                        activity.chartDataService.getChartDataAsync(
                                activity.feedExercise.getStartTime(),
                                activity.feedExercise.getEndTime(),
                                new CompletionHandler() {
                            @Override
                            public final void onResult(final Object result) {
                                final WebChartData data = (WebChartData) result;
                                data.getAllMetrics();

                                // The median location is only looked up when location is enabled;
                                // it is stored on the chart data and later decides whether a map
                                // is fetched.
                                if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
                                    double[] location = MapUtil.getMedianLocation(activity, activity.feedExercise.getStartTime(), activity.feedExercise.getEndTime());
                                    data.latitude = location[0];
                                    data.longitude = location[1];
                                }

                                // The step total is truncated to an int.
                                activity.steps = (int) data.metrics.steps.sum;

                                // The exercise's own average wins. Otherwise non-null samples are
                                // summed and divided by the full sample count, so null samples
                                // count as zero: [100, null, 120] gives 220 / 3 = 73.3, rounded to
                                // 73.
                                if (activity.feedExercise.getAvgHeartRate() != null) {
                                    activity.averageHeartrate = activity.feedExercise.getAvgHeartRate();
                                } else {
                                    // sum all the values for this metric.
                                    float sumHeartrate = 0;
                                    for (int i = 0; i < data.metrics.heartrate.values.size(); i++) {
                                        if (data.metrics.heartrate.values.get(i) != null) {
                                            sumHeartrate += data.metrics.heartrate.values.get(i).floatValue();
                                        }
                                    }

                                    activity.averageHeartrate = Math.round(sumHeartrate / data.metrics.heartrate.values.size());

                                }
                                // Calories also prefer the exercise's own value over the chart
                                // metric sum.
                                if (activity.feedExercise.getCalories() != null) {
                                    activity.calories = activity.feedExercise.getCalories();
                                }
                                else {
                                    activity.calories = data.metrics.calories.sum;
                                }

                                // View updates are posted to dataHandler rather than done in the
                                // data callback.
                                activity.dataHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final long duration = activity.feedExercise.getEndTime().getTime() - activity.feedExercise.getStartTime().getTime();
                                        activity.heartrateValue.setText(String.valueOf(Math.round(activity.averageHeartrate)));
                                        // For biking the steps field keeps its layout text.
                                        if (!(activity.feedExercise.getType() == ExerciseType.BIKING)) {
                                            activity.stepsValue.setText(String.valueOf(Math.round(activity.steps)));
                                        }
                                        activity.caloriesValue.setText(String.valueOf(Math.round(activity.calories)));
                                        String activityTypeCustom = activity.feedExercise.getSubtitle();
                                        WorkoutType workoutTypeCustom = activity.feedExercise.getWorkoutType();
                                        // Label order: custom activity name, then workout type
                                        // label, then the exercise type's localized string.
                                        if (!TextUtils.isEmpty(activityTypeCustom)) {
                                            activity.activityType.setText(activityTypeCustom);
                                        }
                                        else if (workoutTypeCustom != null) {
                                            activity.activityType.setText(workoutTypeCustom.mLabel);
                                        }
                                        else {
                                            activity.activityType.setText(activity.feedExercise.getType().localizedStringId);
                                        }
                                        activity.activityDuration.setText(formatDuration(duration, getResources()));

                                        // A map is requested only when location is enabled and
                                        // both coordinates are non-zero; otherwise the location
                                        // toggle is disabled.
                                        if (Global.INSTANCE.persistent.isGeoPrefEnabled() && data != null && data.longitude != 0 && data.latitude != 0) {
                                            // The map is requested at the container's measured
                                            // size, so it must already be laid out by now.
                                            String url = MapUtil.buildStaticMapUrl(data.latitude, data.longitude, activity.chartSnapshotContainer.getMeasuredWidth(), activity.chartSnapshotContainer.getMeasuredHeight(), 640, 15, 1);
                                            activity.controlLocation.setEnabled(true);

                                            if (url != null) {
                                                // OverlayTransformation darkens the download before
                                                // mapTarget turns it grey.
                                                Picasso.with(activity).load(url).transform(new OverlayTransformation()).into(activity.mapTarget);
                                            }
                                        } else {
                                                activity.controlLocation.setEnabled(false);
                                            }

                                        // The chart toggle is enabled only once data has been
                                        // shown.
                                        activity.controlChart.setEnabled(true);
                                    }
                                });
                            }

                            @Override
                            public final void onError(final Throwable e) {
                                // On a chart data failure the spinner is hidden, the chart is
                                // paused and unhooked from progressHandler, and a network error
                                // alert is posted.
                                IOException ex = (IOException) e;
                                Log.error(TAG, "Exception raised while fetching chart data", ex);
                                activity.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.progressBar != null)
                                            activity.progressBar.setVisibility(View.GONE);
                                        activity.chartView.onPause();
                                        ((ShadyPlainDecoratedChartView) activity.chartView).setSpinnerHandler(null);
                                    }
                                });
                                activity.uiHandler.post(new NetworkErrorAlert(activity, null));
                            }
                        });
                        return null;
                    }
                }, new Action<Exception>() {
                    @Override
                    public void perform(final Exception e) {
                        Log.error(TAG, "Error fetching user info", e);
                            activity.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.progressBar != null)
                                        activity.progressBar.setVisibility(View.GONE);
                                    activity.chartView.onPause();
                                    ((ShadyPlainDecoratedChartView) activity.chartView).setSpinnerHandler(null);
                                }
                            });
                            activity.uiHandler.post(new NetworkErrorAlert(activity, null));
                    }
                });
        // Final copy so the layout listener can pass the chosen bundle to chartView.setup.
        final Bundle finalSavedInstanceState = savedInstanceState;
        // Runs once after the first layout, when sizes are known. The container gets the snapshot
        // view's height minus the header and ends at the controls' top: parent 1000, header 400
        // and controls at y 900 give height 600 at y 300. Only then is the chart view added and
        // set up.
        snapshotView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                snapshotView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int parentWidth = snapshotView.getMeasuredWidth();
                int parentHeight = snapshotView.getMeasuredHeight();
                int headerHeight = headerAndStats.getMeasuredHeight();
                float newY = controls.getY() - (parentHeight - headerHeight);
                chartSnapshotContainer.setLayoutParams(new RelativeLayout.LayoutParams(parentWidth, parentHeight - headerHeight));
                chartSnapshotContainer.setY(newY);
                chartSnapshotContainer.addView((View)chartView);

                chartView.setup(finalSavedInstanceState);

            }
        });
    }

    /**
     * The chart only reports progress to progressHandler while the screen is resumed; onPause and
     * onDestroy unhook it.
     */
    @Override
    public void onResume(){
        super.onResume();

        chartView.onResume();
        ((ShadyPlainDecoratedChartView) chartView).setSpinnerHandler(progressHandler);
    }

    @Override
    public void onPause() {
        super.onPause();

        chartView.onPause();
        ((ShadyPlainDecoratedChartView) chartView).setSpinnerHandler(null);
    }

    /**
     * Stores the intent extras, which hold the exercise, so a recreated screen finds it through
     * hasFeedExtras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putAll(getIntent().getExtras());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        chartView.detach();
        ((ShadyPlainDecoratedChartView) chartView).setSpinnerHandler(null);
        executor.shutdown();
    }

    /**
     * A returned photo is loaded from its URI and composited; no data, for example on cancel,
     * unchecks the photo toggle, which runs its listener again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA) {
            if (data != null) {
                try {
                    photoBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                    generateImage();
                } catch (IOException e) {
                    Log.error(TAG, "cannot get file " + data.getData().getPath(), e);
                }
            }
            else {
                controlPhoto.setChecked(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_options, menu);
        menu.findItem(R.id.option_share);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            // Captures the whole snapshot view, header and stats included, as rendered now; the
            // file is named in the share intent through ShareFileProvider.
            case R.id.option_share:
                snapshotView.setDrawingCacheEnabled(true);
                Bitmap bm = snapshotView.getDrawingCache();

                File shareUri = saveBitmapToFile(bm);

                snapshotView.setDrawingCacheEnabled(false);
                if (shareUri == null) {
                    return true;
                }
                boolean isBiking = biking;
                final String calories = this.caloriesValue.getText().toString();
                final String activityTypeString = this.activityType.getText().toString();
                final String stepsString = this.stepsValue.getText().toString();
                Resources r = getResources();
                final String shareTemplate = r.getString(R.string.share_message_step);
                final String shareTemplateNoSteps = r.getString(R.string.share_message_no_step);
                // Biking fills the no-step template with calories and type; other types fill
                // calories, steps and type.
                String shareStringFormat = (isBiking) ? String.format(shareTemplateNoSteps, calories, activityTypeString) : String
						.format(shareTemplate, calories, stepsString, activityTypeString);
                // Tracking code lists checked layers in chart, location, photo order, for example
                // "cm" for chart plus map.
                StringBuffer builder = new StringBuffer();
                if (controlChart.isChecked()) {
                    builder.append("c");
                }
                if (controlLocation.isChecked()) {
                    builder.append("m");
                }
                if (controlPhoto.isChecked()) {
                    builder.append("p");
                }
                Tracking.trackEventPairs("SharingComposition", new Pair[]{Pair.create("Composition", builder.toString())});

                final Intent activityPickerIntent = new Intent(Intent.ACTION_SEND);
                activityPickerIntent.putExtra(Intent.EXTRA_STREAM, ShareFileProvider.getShareUri(shareUri));
                activityPickerIntent.setType("image/jpeg");
                // The chooser target needs read permission on the provider URI to open the image.
                activityPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activityPickerIntent.putExtra(Intent.EXTRA_TEXT, shareStringFormat);
                activityPickerIntent.putExtra(Intent.EXTRA_SUBJECT, shareStringFormat);
                activityPickerIntent.putExtra(Intent.EXTRA_TITLE, shareStringFormat);
                startActivityForResult(Intent.createChooser(activityPickerIntent, getString(R.string.share)), REQUEST_SHARE);
                return true;

            default:
                return false;
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 70 in the sharing cache directory, named by the
     * current time to the second, so two shares in one second use the same name. Returns null if
     * the write fails; the stream is closed in every case.
     */
    private File saveBitmapToFile(Bitmap croppedBitmap){

        File dir = BasisFileUtil.getCacheSubDir(this, "sharing");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String formattedDate = dateFormat.format(new Date());
        File file = new File(dir, "share_snapshot" + formattedDate + ".jpg");

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        } catch (IOException ioe) {
            Log.error(TAG, "Error saving screenshot to file, out of space?", ioe);
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.error(TAG, "Error closing file output stream.", e);
            }
        }

        return file;
    }

    /**
     * Single worker thread on which the chart view takes its snapshots.
     */
    ExecutorService executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Runs on the UI thread and needs a measured container. The first available checked layer, in
     * map, chart, photo order, is drawn opaque as the base; every other checked layer with a
     * bitmap is then drawn with MULTIPLY. Example: chart and photo checked with no map gives the
     * chart as base and the photo multiplied over it. If no layer has a bitmap the composite is a
     * blank bitmap; if no toggle is checked the previous composite is shown again.
     */
    public final void generateImage() {
        final FeedItemSharingActivity activity = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.chartSnapshotContainer.getMeasuredWidth() > 0 && activity.chartSnapshotContainer.getMeasuredHeight() > 0) {

                    final Bitmap bitmap = Bitmap.createBitmap(activity.chartSnapshotContainer.getMeasuredWidth(), activity.chartSnapshotContainer.getMeasuredHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    if (activity.controlPhoto.isChecked() || activity.controlLocation.isChecked() || activity.controlChart.isChecked()) {
                        int bottomChecked = 0; // 0 none, 1 mapbitmap, 2 chartbitmap, 3 photobitmap
                        if (activity.controlLocation.isChecked() && activity.mapBitmap != null) {
                            canvas.drawBitmap(activity.mapBitmap, 0, 0, null);
                            bottomChecked = 1;
                        } else if (activity.controlChart.isChecked() && activity.chartBitmap != null) {
                            canvas.drawBitmap(activity.chartBitmap, 0, 0, null);
                            bottomChecked = 2;
                        } else if (activity.controlPhoto.isChecked() && activity.photoBitmap != null) {
                            canvas.drawBitmap(activity.photoBitmap, 0, 0, null);
                            bottomChecked = 3;
                        }

                        if (bottomChecked != 0) {
                            Paint shadeOver = new Paint();
                            shadeOver.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                            if (activity.mapBitmap != null && activity.controlLocation.isChecked() && bottomChecked != 1) {
                                canvas.drawBitmap(activity.mapBitmap, 0, 0, shadeOver);
                            }
                            if (activity.chartBitmap != null && activity.controlChart.isChecked() && bottomChecked != 2) {
                                canvas.drawBitmap(activity.chartBitmap, 0, 0, shadeOver);
                            }
                            if (activity.photoBitmap != null && activity.controlPhoto.isChecked() && bottomChecked != 3) {
                                canvas.drawBitmap(activity.photoBitmap, 0, 0, shadeOver);
                            }
                        }

                        activity.compositeBitmap = bitmap;
                    }
                    // Turning the cache off and on discards the old cached rendering before the
                    // new bitmap is set.
                    if (activity.snapshotImageView != null) {
                        activity.snapshotImageView.setDrawingCacheEnabled(false);
                        activity.snapshotImageView.setDrawingCacheEnabled(true);
                        activity.snapshotImageView.setImageBitmap(activity.compositeBitmap);
                    }
                } else {
                    // With a zero-sized container nothing is composed and the event is logged to
                    // Crashlytics.
                    Crashlytics.log("Aborted generateImage due to invalid container dimensions");
                }
            }
        });
    }

    /**
     * Copies the map into a mutable ARGB bitmap, recycles the source and fills it with translucent
     * black to darken it; the key depends only on the colour, so Picasso caches one transformed
     * result per URL.
     */
    private static class OverlayTransformation implements Transformation {
        @Override
        public final Bitmap transform(final Bitmap source) {
            final Bitmap mutableBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            source.recycle();
            final Canvas canvas = new Canvas(mutableBitmap);
            final Paint paint = new Paint();
            paint.setColor(COLOR);
            canvas.drawRect(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight(), paint);
            return mutableBitmap;
        }


        @Override
        public final String key() {
            return String.valueOf(COLOR);
        }

        /**
         * Black at alpha 35 of 255.
         */
        private static final int COLOR = Color.argb(35, 0, 0, 0);
    }

    /**
     * Tells a toggle's follow-up step whether the snapshot path ran (ready) or the chart had
     * already been replaced (skipped).
     */
    interface ChartToImageListener {

        void onChartReady();

        void onChartSkipped();
    }

}
