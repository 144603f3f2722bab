/*
 * Hosts an interactive chart and a summary-metrics panel as child fragments, serves both through
 * their DataSource callbacks, and reloads them when the user picks a day or the chart asks for a
 * new range. A fetch starts in fetchChartData. Its promise hands the result to
 * WebChartDataFetchSequencer, which runs RunAfterChartFetched on a background thread. That step
 * gathers the exercises in the fetched range and requests the user info, whose result posts
 * RunAfterUserInfo to set the visible range, add the children if needed, wire the metrics chooser,
 * redraw the header and pass the data to the JavascriptBridge. chartData, chartPresentation,
 * exercise and userWeight are shared by these steps and the callbacks, and all but exercise are
 * saved and restored with the instance state.
 */
package com.torbetec.android.basis.peak.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.adapters.MetricsChooserAdapter;
import com.torbetec.android.basis.peak.chart.data.Axis;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.Metric;
import com.torbetec.android.basis.peak.service.ActivityService;
import com.torbetec.android.basis.peak.service.ChartDataService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.CheckedReducer;
import com.torbetec.android.basis.peak.util.ChartDataUtil;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Lists;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.view.BasisCondensedBookTextView;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import intel.poc.JavascriptBridge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the interactive chart and summary metrics with logic necessary to properly communicate between the two.
 */
public class InteractiveShadyPChartWithSummaryFragment extends BasisFragment implements ChartSummaryMetricsFragment.DataSource, InteractiveShadyPChartFragment.DataSource {
    /**
     * Tag used for Log and Crashlytics messages from this class and its inner runnables.
     */
    private static final String logTag = InteractiveShadyPChartWithSummaryFragment.class.getName();
    /**
     * Last day chosen in the date picker, fixed at 06:00 local time; a repeat pick of the same day
     * is ignored by comparing against it. Null until the first pick.
     */
    private Date lastSelectedDate;

    /**
     * Every fetch stage that touches the UI and the initial child-fragment setup are posted here,
     * so UI work runs from the handler rather than inside the promise callbacks.
     */
    @Inject Handler handler;
    @Inject ActivityService activityService;
    @Inject ChartDataService chartDataService;
    @Inject UserService userService;

    //Beginning operation of chart displays and important changeable variables
    private ChartPresentation chartPresentation;
    /**
     * Last chart data applied by RunAfterChartFetched and returned to both children through
     * onComplete; null until the first successful fetch unless restored from saved state.
     */
    WebChartData chartData;
    /**
     * Exercises whose start or end falls strictly inside the last fetched range; rebuilt on every
     * fetch and saved as a parcelable list.
     */
    private List<ActivityFeedExercise> exerciseList;
    /**
     * Exercise the chart is focused on, read from the EXERCISE argument; the date picker clears
     * it, and RunAfterUserInfo uses it to narrow the visible range.
     */
    public ActivityFeedExercise exercise;

    /*-------------Javascript Bridge to connect Java interface to UI----------*/
    @Inject
    JavascriptBridge mJavascriptBridge;


    /*-------------ADAPTERS------------------*/
    private AdapterView.OnItemClickListener metricsItemClickListener = new AdapterView.OnItemClickListener() {
        // Toggles the tapped metric in the shared presentation's metric set, then redraws the
        // chooser and refreshes both children, which read that same set through
        // getChartPresentation.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // toggle the selected metric
            Metric metric = metricsChooserAdapter.getMetric(position);
            if (chartPresentation.metrics.contains(metric)) {
                chartPresentation.metrics.remove(metric);
            } else {
                chartPresentation.metrics.add(metric);
            }
            metricsChooserAdapter.notifyDataSetChanged();

            // Either child may not be added yet; the refresh helpers do nothing for a null lookup
            // because of their instanceof checks.
            FragmentManager fm = getChildFragmentManager();
            refreshSummaryMetrics(fm.findFragmentById(R.id.summary_metrics_fragment));
            refreshChart(fm.findFragmentById(R.id.chart_only_container));
        }
    };
    /**
     * Null until RunAfterUserInfo runs; the item click listener is attached at the same moment, so
     * onItemClick never sees it null.
     */
    protected MetricsChooserAdapter metricsChooserAdapter;

    /*-------------VIEWS------------------*/
    InteractiveShadyPChartFragment chartFragment = null;

    /**
     * Bound by the view injector; tapping it opens the same date picker as the menu item.
     */
    public BasisCondensedBookTextView dateTextView;

    public ImageView activityIconView;
    public GridView metricsChooser;

    /**
     * Paging controls and axis views from the layout; this fragment only ever hides them, in
     * onActivityCreated and again on every onResume.
     */
    public View previousChartPage;
    public View nextChartPage;
    public View caloriesAxisOver200lbs;
    public View caloriesAxisUnderOrEqual200lbs;
    public View heartrateAxis;

    /**
     * Action bar title used when no exercise is focused; set from the title_pages array in
     * onActivityCreated.
     */
    private String defaultTitle;


    /*-------------DATA-------------*/

    public Date chartDataStartDate;
    /**
     * The chart range comes from the arguments or the defaults, and the ROI dates are clamped
     * inside it in onActivityCreated. They go to the bridge only when a result carries no context
     * data; the date picker later moves the chart range but not the ROI.
     */
    public Date roiStartDate;
    public Date roiEndDate;
    public Date chartDataEndDate;

    /**
     * View state shared by both children through getChartPresentation: chosen metrics, visible
     * start and end, optional ROI and focused exercise. It is saved as a Parcelable with the
     * instance state.
     */
    public static class ChartPresentation implements Parcelable {
        /**
         * Starts with heart rate, steps and calories, and is edited in place by the metrics
         * chooser.
         */
        public final Set<com.torbetec.android.basis.peak.data.ui.Metric> metrics = new HashSet<Metric>();
        public Date startDate;
        public Date endDate;

        private Date roiStart;
        private Date roiEnd;
        private ActivityFeedExercise exercise;

        /**
         * A null start or end falls back to the defaults, twelve hours ago and one minute ago; the
         * ROI dates are kept as given, null included.
         */
        public ChartPresentation(Date startDate, Date endDate, Date takeRoiStartDate, Date roiEnd) {
            metrics.add(Metric.Heartrate);
            metrics.add(Metric.Steps);
            metrics.add(Metric.Calories);

            this.startDate = startDate == null ? defaultStartDate() : startDate;
            this.endDate = endDate == null ? defaultEndDate() : endDate;
            this.roiStart = takeRoiStartDate;
            this.roiEnd = roiEnd;
        }

        public ChartPresentation() {
            this(null, null, null,null);
        }

        /**
         * An ROI exists only when both ends are set; with either end null, both ROI getters return
         * null.
         */
        public boolean hasRoi() {
            return roiStart != null && roiEnd != null;
        }

        public Date getRoiStart() {
            return hasRoi() ? roiStart : null;
        }

        public Date getRoiEnd() {
            return hasRoi() ? roiEnd : null;
        }

        public ActivityFeedExercise getExercise() {
            return exercise;
        }

        public void setExercise(ActivityFeedExercise exercise) {
            this.exercise = exercise;
        }

        /*-----------Parcel------------*/
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes metric names, exercise, start millis, end millis, ROI start millis and ROI end
         * millis in that order; the Parcel constructor must read them back in the same order. A
         * null date is written as -1.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Metrics are written as enum names, so the reading side rebuilds them with valueOf,
            // which throws IllegalArgumentException for a name no longer in Metric.
            List<String> metricNames = new ArrayList<String>(metrics.size());
            for (Metric m : metrics) {
                metricNames.add(m.name());
            }
            parcel.writeList(metricNames);
            parcel.writeParcelable(exercise, flags);
            parcel.writeLong(startDate == null ? -1 : startDate.getTime());
            parcel.writeLong(endDate == null ? -1 : endDate.getTime());
            parcel.writeLong(roiStart == null ? -1 : roiStart.getTime());
            parcel.writeLong(roiEnd == null ? -1 : roiEnd.getTime());
        }

        /**
         * Reading constructor behind CREATOR. The default metrics are not added here, so the set
         * holds only the saved ones, possibly none.
         */
        protected ChartPresentation(Parcel in) {
            ArrayList<String> metricsParcel = in.readArrayList(String.class.getClassLoader());
            for (String metric : metricsParcel) {
                metrics.add(Metric.valueOf(metric));
            }
            this.exercise = in.readParcelable(ActivityFeedExercise.class.getClassLoader());
            long startDateLong = in.readLong();
            long endDateLong = in.readLong();
            // -1 marks a null date; it is replaced by a default computed at read time, for example
            // a start twelve hours before the moment of restoring, not of saving.
            this.startDate = startDateLong == -1 ? defaultStartDate() : new Date(startDateLong);
            this.endDate = endDateLong == -1 ? defaultEndDate() : new Date(endDateLong);
            long roiStartLong = in.readLong();
            long roiEndLong = in.readLong();
            this.roiStart = roiStartLong == -1 ? null : new Date(roiStartLong);
            this.roiEnd = roiEndLong == -1 ? null : new Date(roiEndLong);
        }

        /**
         * Required by Parcelable so readParcelable and getParcelable can rebuild a
         * ChartPresentation.
         */
        public static final Creator<ChartPresentation> CREATOR = new Creator<ChartPresentation>() {
            @Override
            public ChartPresentation createFromParcel(Parcel in) {
                return new ChartPresentation(in);
            }

            @Override
            public ChartPresentation[] newArray(int size) {
                return new ChartPresentation[size];
            }
        };

        /*-----------Default Date Manager-------*/
        static Date defaultStartDate() {
            // Twelve hours before now; together with defaultEndDate this gives a window of 11
            // hours 59 minutes that ends one minute ago.
            return DateUtil.addHours(new Date(), -12);
        }

        static Date defaultEndDate() {
            return DateUtil.addMinutes(new Date(), -1);
        }
    }

    //Factory
    public static InteractiveShadyPChartWithSummaryFragment newDefaultInstance() {
        // All nulls, so the chart falls back to the default window with no ROI and no exercise.
        return newInstance(null, null, null, null,null);
    }

    /**
     * Only non-null values are stored, under the keys onActivityCreated reads; an absent key reads
     * back as null and is defaulted or left null there.
     */
    public static InteractiveShadyPChartWithSummaryFragment newInstance(Date chartWideStart, Date chartWideEnd, Date takeRoiStart, Date takeRoiEnd, ActivityFeedExercise exercise) {
        InteractiveShadyPChartWithSummaryFragment f = new InteractiveShadyPChartWithSummaryFragment();
        Bundle args = new Bundle();
        if (chartWideStart != null) {
            args.putSerializable("CHART_DATA_START_DATE", chartWideStart);
        }
        if (chartWideEnd != null) {
            args.putSerializable("CHART_DATA_END_DATE", chartWideEnd);
        }
        if (takeRoiStart != null) {
            args.putSerializable("CHART_ROI_START_DATE", takeRoiStart);
        }
        if (takeRoiEnd != null) {
            args.putSerializable("CHART_ROI_END_DATE", takeRoiEnd);
        }
        if (exercise != null) {
            args.putParcelable("EXERCISE", exercise);
        }
        f.setArguments(args);
        return f;
    }

        /**
         * Latest pending requests, kept so onDestroy can cancel them.
         */
        private Promise<WebChartData> chartDataPromise;
        private Promise<WebUserInfo> userInfoPromise;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only requests still in flight; runnables that are already posted check isAdded
        // themselves before touching views.
        if (chartDataPromise != null && !chartDataPromise.isDone()) {
            chartDataPromise.cancel(true);
        }
        if (userInfoPromise != null && !userInfoPromise.isDone()) {
            userInfoPromise.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read back in onActivityCreated.
        outState.putSerializable("chartData", chartData);
        outState.putParcelable("chartPresentation", chartPresentation);
        // putParcelableArrayList needs an ArrayList, so the list is copied; a null exerciseList is
        // saved as an empty one.
        ArrayList<ActivityFeedExercise> exerciseParcelList = new ArrayList<ActivityFeedExercise>();
        if (exerciseList != null) {
            exerciseParcelList.addAll(exerciseList);
        }
        outState.putParcelableArrayList("activityFeedExerciseList", exerciseParcelList);
        outState.putFloat("userWeight", userWeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chart_interface_fragment, container, false);
        // Binds the annotated view fields through the view injector; progressBar is not among
        // them, so it is looked up by hand.
        ButterKnife.inject(this, v);
        progressBar = v.findViewById(R.id.progress_bar_chart);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu. The injection on the next line must happen here, before
        // onActivityCreated posts to handler and uses the services.
        setHasOptionsMenu(true);
        ((BasisApplication)getActivity().getApplication()).getObjectGraph().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        // The custom view is set only on the framework action bar; without one, a Crashlytics log
        // line records it and the fragment continues.
        View customActionbar = LayoutInflater.from(activity).inflate(R.layout.actionbar_layout, null);

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(customActionbar);
        } else {
            Crashlytics.log(android.util.Log.ERROR, InteractiveShadyPChartWithSummaryFragment.logTag, "No action bar found, functionality will be reduced.");
        }

        // analytics
        JSONObject properties = new JSONObject();
        // The analytics event is tracked on every call, whether the fragment is fresh or restored.
        try {
            properties.put("InsightType", "activity");
        }
        catch(JSONException e) {}
        Global.INSTANCE.mixPanel.track("SysScreenRotate", properties);

        // getArguments is never null for instances made by newInstance, which always sets a
        // bundle, even an empty one.
        exercise = getArguments().getParcelable("EXERCISE");
        chartDataStartDate = ((Date)getArguments().getSerializable("CHART_DATA_START_DATE"));
        chartDataEndDate = ((Date)getArguments().getSerializable("CHART_DATA_END_DATE"));
        roiStartDate = ((Date)getArguments().getSerializable("CHART_ROI_START_DATE"));
        roiEndDate = ((Date)getArguments().getSerializable("CHART_ROI_END_DATE"));
        if (chartDataStartDate == null) {
            chartDataStartDate = ChartPresentation.defaultStartDate();
        }
        if (chartDataEndDate == null) {
            chartDataEndDate = ChartPresentation.defaultEndDate();
        }
        // Clamps the ROI into the chart range; for example, an ROI start one hour before the chart
        // start is moved to the chart start. A null ROI end stays null.
        if (roiStartDate != null && roiStartDate.before(chartDataStartDate)) {
            roiStartDate = new Date(chartDataStartDate.getTime());
        }
        if (roiEndDate != null && roiEndDate.after(chartDataEndDate)) {
            roiEndDate = new Date(chartDataEndDate.getTime());
        }
        // On restore, the saved data and presentation replace the built ones and no initial run is
        // posted. On a fresh start, the presentation is built from the clamped dates and
        // InitialGraphRun adds the children through the handler.
        if (savedInstanceState != null) {
            chartData = (WebChartData) savedInstanceState.getSerializable("chartData");
            chartPresentation = (ChartPresentation) savedInstanceState.getParcelable("chartPresentation");
            exerciseList = savedInstanceState.getParcelableArrayList("activityFeedExerciseList");
            userWeight = savedInstanceState.getFloat("userWeight");
        } else {
            chartPresentation = new ChartPresentation(chartDataStartDate, chartDataEndDate, roiStartDate, roiEndDate);
            handler.post(new InitialGraphRun());
        }

        // Shows only the chart start day; updateHeader later replaces it with the full range text.
        dateTextView.setText(DateUtil.formatMonthDayYear(chartDataStartDate));

        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dateDialog = createDatePickerDialog();
                dateDialog.setCanceledOnTouchOutside(true);
                dateDialog.show();
            }
        });
        // hide axis and paging controls
        heartrateAxis.setVisibility(View.GONE);
        caloriesAxisUnderOrEqual200lbs.setVisibility(View.GONE);
        caloriesAxisOver200lbs.setVisibility(View.GONE);
        previousChartPage.setVisibility(View.GONE);
        nextChartPage.setVisibility(View.GONE);

        // title_pages must hold at least four entries, or this throws
        // ArrayIndexOutOfBoundsException.
        String[] fullTitles = getResources().getStringArray(R.array.title_pages);
        defaultTitle = fullTitles[3];

    }

    /**
     * Requests chart data for the range and stores the promise for cancellation. contextData
     * travels with the result so RunAfterUserInfo can pass it to the bridge. On failure, a warning
     * is logged and RunAfterChartFetchFailure is posted to the handler.
     */
    private void fetchChartData(Date startDate, Date endDate, String contextData) {
        //Get the data from the server
        this.chartDataPromise = chartDataService.getChartData(startDate, endDate);
        // Final copies for the anonymous failure action; creating the inner runnable needs the
        // outer instance.
        final String logTag = InteractiveShadyPChartWithSummaryFragment.logTag;
        final InteractiveShadyPChartWithSummaryFragment fragment =  this;
        this.chartDataPromise.then(new WebChartDataFetchSequencer(contextData), new Action<Exception>() {
            @Override
            public final void perform(Exception ex) {
                Log.warn(logTag, "Failed to fetch chart data", ex);
                handler.post(fragment.new RunAfterChartFetchFailure());
            }
        });
    }

    /**
     * Hides the spinner and shows a dismissible load-failure alert, but only while the fragment is
     * attached and its activity is not finishing.
     */
    private class RunAfterChartFetchFailure implements Runnable {
        private InteractiveShadyPChartWithSummaryFragment fragment = InteractiveShadyPChartWithSummaryFragment.this;
        @Override
        public void run() {
            if (fragment.isAdded() && !fragment.getActivity().isFinishing()) {

                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                dialogBuilder.setTitle(R.string.loading_title_failed)
                        .setMessage(R.string.loading_details_failed);
                AlertDialog alert = dialogBuilder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        }
    }
    /**
     * Applies fetched chart data, collects the exercises in its range and then loads the user info.
     */

    class RunAfterChartFetched implements Runnable {
        /**
         * Shadows the outer chartData; run copies it to the outer field only when it is non-null.
         */
        private final WebChartData chartData;

        public RunAfterChartFetched(WebChartData chartData) {
            this.chartData = chartData;
        }

        @Override
        public void run() {
            // Does nothing once detached. A null result shows the failure alert but leaves the
            // spinner as it was.
            if (isAdded()) {
                if (chartData == null) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle(R.string.loading_title_failed)
                            .setMessage(R.string.loading_details_failed);
                    AlertDialog alert = dialogBuilder.create();
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                } else {
                    // change the chart data!
                    InteractiveShadyPChartWithSummaryFragment.this.chartData = chartData;

                    // One feed-day request per local calendar day the range touches: start at
                    // midnight of starttime and step a day while still before endtime. For
                    // example, 22:00 to 04:00 the next day gives two requests, one for each
                    // midnight.
                    List<Promise<ActivityFeedDay>> promises = new ArrayList<Promise<ActivityFeedDay>>();
                    Calendar start = new GregorianCalendar();
                    start.setTime(InteractiveShadyPChartWithSummaryFragment.this.chartData.starttime);
                    start.set(Calendar.HOUR_OF_DAY, 0);
                    start.set(Calendar.MINUTE, 0);
                    start.set(Calendar.SECOND, 0);
                    start.set(Calendar.MILLISECOND, 0);

                    while (start.getTime().before(InteractiveShadyPChartWithSummaryFragment.this.chartData.endtime)) {
                        Promise<ActivityFeedDay> promise = activityService.getFeedDay(start.getTime());
                        promises.add(promise);
                      start.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    try {
                        // Folds the day promises in order into one list, calling get on each. An
                        // exception from any day ends the fold, and user info is then not
                        // requested.
                        exerciseList = Lists.reduceChecked(
                                new CheckedReducer<Promise<ActivityFeedDay>, ArrayList<ActivityFeedExercise>, Exception>() {
                                    @Override
                                    public ArrayList<ActivityFeedExercise> reduce(final ArrayList<ActivityFeedExercise> list, Promise<ActivityFeedDay> item) throws Exception {
                                        ActivityFeedDay day = item.get();
                                        if (day != null) {
                                            for (ChartableActivityFeedItem chartableActivityFeedItem : day.getItems()) {
                                                chartableActivityFeedItem.applyExercise(new Action<ActivityFeedExercise>() {
                                                    @Override
                                                    public void perform(ActivityFeedExercise exercise) {
                                                        // Bounds are exclusive: an exercise is kept when its
                                                        // start or its end lies strictly between starttime
                                                        // and endtime.
                                                        boolean startInRange = exercise.getStartTime().after(InteractiveShadyPChartWithSummaryFragment.this.chartData.starttime)
                                                                && exercise.getStartTime().before(InteractiveShadyPChartWithSummaryFragment.this.chartData.endtime);
                                                        boolean endInRange = exercise.getEndTime().after(InteractiveShadyPChartWithSummaryFragment.this.chartData.starttime)
                                                                && exercise.getEndTime().before(InteractiveShadyPChartWithSummaryFragment.this.chartData.endtime);

                                                        if (startInRange || endInRange) {
                                                            list.add(exercise);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                        return list;
                                    }
                                },
                                new ArrayList<ActivityFeedExercise>(), promises);
                        //Now that we have the exercise List, we can get the User Info
                        userInfoPromise = userService.getUserInfo();
                        // Lets the transformer reach this run's data and the outer fragment.
                        final RunAfterChartFetched fetched = this;
                        userInfoPromise.then(new Transformer<WebUserInfo, Void>() {
                            @Override
                            public Void transform(WebUserInfo webUserInfo) {
                                // Converts this result's skin temperature values for the current
                                // user before the chart gets them, then stores the weight and
                                // posts RunAfterUserInfo.
                                String units = Global.INSTANCE.persistent.getSettingsUnits();
                                ChartDataUtil.convertTemperatures(fetched.chartData.metrics.skin_temp.values, units);
                                //Catches the user weight on the remote data transfer.
                                fetched.outerFragment().userWeight = webUserInfo.anatomy.weight;
                                fetched.outerFragment().handler.post(fetched.outerFragment().new RunAfterUserInfo());
                                return null;
                            }
                        }, new Action<Exception>() {
                            @Override
                            public void perform(Exception ex) {
                                Log.warn(logTag, "Failed to fetch user info", ex);
                                fetched.outerFragment().handler.post(fetched.outerFragment().new RunAfterChartFetchFailure());
                            }
                        });
                    } catch (Exception ex) {
                        Log.warn(logTag, "Failed to fetch activity feed days", ex);
                        handler.post(new RunAfterChartFetchFailure());
                    }
                }
            }
        }
        /**
         * Explicit accessor for the enclosing fragment, used from the anonymous transformer.
         */
        private InteractiveShadyPChartWithSummaryFragment outerFragment() {
            return InteractiveShadyPChartWithSummaryFragment.this;
        }
    }

    /**
     * Weight from the user info, saved and restored with the instance state; zero until the first
     * user-info result.
     */
    private float userWeight;

    /**
     * Runs only while attached and not finishing. It reads the outer chartData, which
     * RunAfterChartFetched set before requesting user info.
     */
    private class RunAfterUserInfo implements Runnable {
        private InteractiveShadyPChartWithSummaryFragment fragment = InteractiveShadyPChartWithSummaryFragment.this;

        @Override
        public void run() {
            if (fragment.isAdded() && !fragment.getActivity().isFinishing()) {

                Axis<Date> range;
                // With a focused exercise the range covers that exercise; otherwise it is the
                // whole fetched range.
                if (fragment.exercise != null) {
                    Date exerciseStart = fragment.exercise.getStartTime();
                    Date exerciseEnd = fragment.exercise.getEndTime();

                    // widen exercises shorter than five minutes to a five minute window around their midpoint
                    long exerciseDuration = exerciseEnd.getTime() - exerciseStart.getTime();
                    long fiveMinutes = TimeUnit.MINUTES.toMillis(5);
                    // For example, a two minute exercise from 10:00 to 10:02 has its midpoint at
                    // 10:01 and becomes 09:58:30 to 10:03:30. Exercises of five minutes or more
                    // keep their own bounds.
                    if (exerciseDuration < fiveMinutes) {
                        long midpoint = exerciseStart.getTime() + (exerciseDuration / 2);
                        exerciseStart = new Date(midpoint - (fiveMinutes / 2));
                        exerciseEnd = new Date(exerciseStart.getTime() + fiveMinutes);
                    }
                    range = new Axis<Date>(exerciseStart, exerciseEnd);
                } else {
                    range = new Axis<Date>(fragment.chartData.starttime, fragment.chartData.endtime);
                }

                // Writes into the shared presentation that both children read.
                fragment.chartPresentation.startDate = range.min;
                fragment.chartPresentation.endDate = range.max;
                fragment.chartPresentation.setExercise(fragment.exercise);

                try {
                    Activity activity = fragment.getActivity();
                    // Adds the children only if InitialGraphRun has not already done so; both get
                    // EXERCISE, possibly null.
                    if (InteractiveShadyPChartWithSummaryFragment.this.chartFragment == null && fragment.getChildFragmentManager().findFragmentById(R.id.chart_only_container) instanceof InteractiveShadyPChartFragment) {
                        InteractiveShadyPChartWithSummaryFragment.this.chartFragment = (InteractiveShadyPChartFragment) fragment.getChildFragmentManager().findFragmentById(R.id.chart_only_container);
                    }
                    if (InteractiveShadyPChartWithSummaryFragment.this.chartFragment == null) {
                        InteractiveShadyPChartWithSummaryFragment.this.chartFragment = new InteractiveShadyPChartFragment();
                        Bundle args = new Bundle();
                        args.putParcelable("EXERCISE", fragment.exercise);
                        InteractiveShadyPChartWithSummaryFragment.this.chartFragment.setArguments(args);
                        ChartSummaryMetricsFragment summaryFragment = new ChartSummaryMetricsFragment();
                        summaryFragment.setArguments(args);
                        fragment.getChildFragmentManager().beginTransaction()
                                .add(R.id.summary_metrics_fragment, summaryFragment)
                                .add(R.id.chart_only_container, InteractiveShadyPChartWithSummaryFragment.this.chartFragment)
                                .commit();
                    }
                } catch (IllegalStateException inner) {
                    //Report the IllegalState as a crash
                    Crashlytics.logException(inner);
                    // commit throws IllegalStateException once the host state is saved; the
                    // chooser, header and bridge steps are then skipped for this run.
                    return;
                }

                // configure ancillary controls
                // configure parent UI
                fragment.metricsChooserAdapter = new MetricsChooserAdapter(fragment.getResources(), fragment.getActivity(), chartPresentation);
                // The click listener is attached together with the adapter, so onItemClick never
                // finds metricsChooserAdapter null.
                fragment.metricsChooser.setAdapter(metricsChooserAdapter);
                fragment.metricsChooser.setOnItemClickListener(metricsItemClickListener);

                // Refreshes the summary and redraws the title, icon and date line from the updated
                // presentation.
                fragment.updateHeader();

                //load the data in
                if (getChartData() != null) {
                    // getChartData returns the outer chartData. A result that carries context data
                    // is passed with it; otherwise the bridge gets the chart and ROI dates and a
                    // true flag.
                    if (getChartData().getOptionalAttachedContextData() != null)
                        mJavascriptBridge.newDataLoaded(getChartData(), getChartData().getOptionalAttachedContextData());
                    else
                        mJavascriptBridge.newDataLoaded(getChartData(), null, chartDataStartDate, chartDataEndDate, roiStartDate, roiEndDate, true);
                }
            }
            }
        }

    // shows (arg1 == 2) or hides (arg1 == 1) the progress bar
    private Handler spinnerHandler = new Handler() {
        // Any other arg1 is ignored. The view change is moved to the UI thread because
        // dispatchMessage, as the date picker uses it, runs handleMessage at once on the caller's
        // thread without queueing.
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 2 && isAdded()) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
            }
            if (msg.arg1 == 1 && isAdded()) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                );
            }
        }

    };

    /**
     * Adds the summary metrics and chart fragments if the chart has not been created yet.
     */

    private class InitialGraphRun implements Runnable {
        /**
         * Posted only on a fresh start, from onActivityCreated.
         */
        private InteractiveShadyPChartWithSummaryFragment fragment = InteractiveShadyPChartWithSummaryFragment.this;
        @Override
        public void run() {
            if (fragment.isAdded() && !fragment.getActivity().isFinishing()) {
                try {
                    Activity activity = fragment.getActivity();

                    // As in RunAfterUserInfo, both children get the same arguments; here EXERCISE
                    // is present only when set.
                    Bundle args = new Bundle();
                    if (fragment.exercise != null) {
                        args.putParcelable("EXERCISE", fragment.exercise);
                    }
                    if (fragment.chartFragment == null) {
                        ChartSummaryMetricsFragment summaryFragment = new ChartSummaryMetricsFragment();
                        summaryFragment.setArguments(args);
                        fragment.chartFragment = new InteractiveShadyPChartFragment();
                        fragment.chartFragment.setArguments(args);
                        fragment.getChildFragmentManager().beginTransaction()
                                .add(R.id.summary_metrics_fragment, summaryFragment)
                                .add(R.id.chart_only_container, fragment.chartFragment)
                                .commit();
                    }
                } catch (IllegalStateException e) {
                    // Thrown by commit once state is saved; it is reported and the children are
                    // left for RunAfterUserInfo to add.
                    Crashlytics.logException(e);
                }
            }
        }
    }

    //Transform the fetch and hand it to a background thread
    final class WebChartDataFetchSequencer implements Transformer<WebChartData, Void> {
        /**
         * Success handler for a chart fetch: it attaches this fetch's context string to the result
         * and hands RunAfterChartFetched to a background thread, as it waits for each day's feed;
         * the work after that is posted to the handler.
         */
        private InteractiveShadyPChartWithSummaryFragment fragment = InteractiveShadyPChartWithSummaryFragment.this;
        private String contextData;
            @Override
            public Void transform(WebChartData webChartData) {
                webChartData.setOptionalAttachedContextData(this.contextData);
                Global.INSTANCE.threadPoolExecutor.execute(fragment.new RunAfterChartFetched(webChartData));
                return null;
            }
        WebChartDataFetchSequencer(String contextData) {
            this.contextData = contextData;
        }
    }

    /**
     * Opens on the day of the current chart start, or today when that is null.
     */
    private DatePickerDialog createDatePickerDialog() {

        Calendar cal = Calendar.getInstance();
        if (chartDataStartDate != null) {
            cal.setTime(chartDataStartDate);
        }

        final InteractiveShadyPChartWithSummaryFragment fragment = this;
        DatePickerDialog recurseDatePickerDlog = new DatePickerDialog(getActivity(), R.style.Theme_Basis_Dialog_Alert_Native, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // Fixing the time at 06:00 makes the range below run from 00:00 to 12:00 of the
                // picked day: minus six hours gives midnight, plus twelve gives noon.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.HOUR_OF_DAY, 6);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                final Date selectedDate = cal.getTime();
                // Re-picking the same day does nothing, because lastSelectedDate still holds it.
                if (!selectedDate.equals(lastSelectedDate)) {

                    // update chart wrapper
                    lastSelectedDate = selectedDate;
                    Date updatedDate = lastSelectedDate;
                    if (updatedDate != null) {

                        // update chart!
                        exercise = null;

                        // Clearing exercise makes RunAfterUserInfo show the whole fetched range
                        // instead of an exercise.
                        Calendar rangeCal = Calendar.getInstance();
                        rangeCal.setTime(updatedDate);

                        rangeCal.add(Calendar.HOUR_OF_DAY, -6);
                        fragment.chartDataStartDate = rangeCal.getTime();
                        rangeCal.add(Calendar.HOUR_OF_DAY, 12);
                        fragment.chartDataEndDate = rangeCal.getTime();

                        // generate context data
                        JSONObject obj = new JSONObject();
                        // Builds the context string that travels with this fetch to the bridge.
                        try {
                            obj.put("graphId", "*");

                            JSONArray metricsArray = new JSONArray();
                            metricsArray.put("*");
                            obj.put("metrics", metricsArray);
                            obj.put("numOfPoints", 144);

                            obj.put("jsCallback", "newDataReceived");
                            obj.put("jsErrorCallback", "errorCB");

                            obj.put("directionStr", "Reduced");
                            obj.put("useReducedDataSet", true);
                            obj.put("doActivityFetch", true);

                            //Fetch the Chart Data
                            fragment.fetchChartData(fragment.chartDataStartDate, fragment.chartDataEndDate, obj.toString());

                        } catch (JSONException jsonException) {
                            // A failure while building the JSON is reported, the request is made
                            // with the fixed context string instead, and the code below still runs.
                            Crashlytics.logException(jsonException);
                            fragment.fetchChartData(fragment.chartDataStartDate, fragment.chartDataEndDate, "{\"metrics\":[\"*\"],\"numOfPoints\":144,\"jsCallback\":\"newDataReceived\",\"jsErrorCallback\":\"errorCB\",\"directionString\":\"Reduced\",\"useReducedDataSet\":true}");
                        }
                        // Shows the spinner synchronously through dispatchMessage.
                        Message m = new Message();
                        m.arg1 = 2;
                        fragment.spinnerHandler.dispatchMessage(m);
                    }
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current moment, so future days cannot be chosen.
        recurseDatePickerDlog.getDatePicker().setMaxDate(new Date().getTime());

        return recurseDatePickerDlog;
    }

    // date picker and metrics chooser actions
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 1 and 0 are the ones onOptionsItemSelected checks.
        menu.add(0, 1, 0, "Date Picker").setIcon(R.drawable.ic_date_picker).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 0, 0, "Metrics").setIcon(R.drawable.metrics_chooser_icon_open).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the host activity.
        if (item.getItemId() == android.R.id.home) {
            Activity activity = getActivity();
            activity.finish();
            return true;
        } else if (item.getItemId() == 0) {
            // Closing the chooser refreshes the summary so it reflects the toggled metrics; the
            // icon switches to match the chooser's new state.
            if (metricsChooser.getVisibility() == View.VISIBLE) {
                metricsChooser.setVisibility(View.GONE);

                // call to update metrics
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.summary_metrics_fragment);
                if (fragment != null) {
                    ((ChartSummaryMetricsFragment) fragment).onComplete();
                }

                item.setIcon(R.drawable.metrics_chooser_icon_open);
            } else {
                metricsChooser.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.metrics_chooser_icon_close);
            }
            return true;
        } else if (item.getItemId() == 1) {

            DatePickerDialog dateDlog = createDatePickerDialog();
            dateDlog.setCanceledOnTouchOutside(true);
            dateDlog.show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the spinner handler to the bridge on every resume and hides the axis and paging
        // views again.
        mJavascriptBridge.setSpinnerHandler(spinnerHandler);
        heartrateAxis.setVisibility(View.GONE);
        caloriesAxisUnderOrEqual200lbs.setVisibility(View.GONE);
        caloriesAxisOver200lbs.setVisibility(View.GONE);
        previousChartPage.setVisibility(View.GONE);
        nextChartPage.setVisibility(View.GONE);
    }
    /**
     * Casts the host to AppCompatActivity, so the host must be one; nothing happens when the
     * fragment is detached.
     */
    private void setActionBarTitle(String title) {
        if(isAdded()) {
            ActivityUtil.setSupportActionBarTitle((AppCompatActivity) getActivity(), title);
        }
    }

    /**
     * Refreshes the summary, then sets the title, icon and date line from the focused exercise, or
     * else from the presentation's visible range.
     */
    private void updateHeader() {
        if(isAdded()) {
            FragmentManager fm = getChildFragmentManager();
            if (fm != null) {
                Fragment fragment = fm.findFragmentById(R.id.summary_metrics_fragment);
                if (fragment != null) {
                    InteractiveShadyPChartWithSummaryFragment.refreshSummaryMetrics(fragment);
                }
            }

            ActivityFeedExercise exercise = chartPresentation.getExercise();

            if (exercise != null) {
                // The workout type, when present, takes precedence over the exercise type for both
                // title and icon.
                if (exercise.getWorkoutType() != null) {
                    setActionBarTitle(getString(exercise.getWorkoutType().mLabel));
                    activityIconView.setImageResource(exercise.getWorkoutType().mIconChart);
                } else {
                    setActionBarTitle(getString(exercise.getType().localizedStringId));
                    activityIconView.setImageResource(exercise.getType().mChartAltIcon);
                }
            } else {
                setActionBarTitle(defaultTitle);
                activityIconView.setImageResource(R.drawable.activity_detail_icon_viewport);
            }

            Date sDate;
            String dateRange;

            if (exercise != null) {
                sDate = exercise.getStartTime();
                String start = DateUtil.formatTime(sDate);
                // Duration rounded to whole minutes; for example, 90 seconds gives 1.5 and rounds
                // to 2.
                int minutes = Math.round(((float) (exercise.getEndTime().getTime() - exercise.getStartTime().getTime()) / (1000f * 60f)));
                String duration = DateUtil.formatDurationWithResources(minutes, getResources());
                dateRange = String.format(getString(R.string.time_and_duration), start, duration);

            } else {
                sDate = chartPresentation.startDate;

                String start = DateUtil.formatTime(sDate);

                Calendar startCal = Calendar.getInstance();
                startCal.setTime(sDate);

                String end;
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(chartPresentation.endDate);
                // Ends more than six days apart by day of year show weekday, month, day and time.
                // Within that span, an earlier weekday means the end falls in the following week,
                // for example Friday to Tuesday is 6 against 3, so the date is shown too.
                int dayDiff = endCal.get(Calendar.DAY_OF_YEAR) - startCal.get(Calendar.DAY_OF_YEAR);
                for (int y = startCal.get(Calendar.YEAR); y < endCal.get(Calendar.YEAR); y++) {
                    dayDiff += new GregorianCalendar(y, Calendar.JANUARY, 1).getActualMaximum(Calendar.DAY_OF_YEAR);
                }
                if (dayDiff > 6) {
                    // include date as well as time
                    end = DateUtil.formatWeekdayMonthDay(endCal.getTime()) + " " + DateUtil.formatTime(endCal.getTime());
                } else {
                    // same week.
                    int startDayOfWeek = startCal.get(Calendar.DAY_OF_WEEK);
                    int endDayOfWeek = endCal.get(Calendar.DAY_OF_WEEK);
                    if (endDayOfWeek < startDayOfWeek) {
                        // end date is previous week -- include date in end time
                        end = DateUtil.formatWeekdayMonthDay(endCal.getTime()) + " " + DateUtil.formatTime(endCal.getTime());
                    } else if (endDayOfWeek > startDayOfWeek) {
                        // end date in current week, on different day -- '[Day of week] at [end time]'
                        end = DateUtil.formatWeekdayName(endCal.getTime()) + " " + DateUtil.formatTime(endCal.getTime());
                    } else {
                        // same day -- just time
                        end = DateUtil.formatTime(chartPresentation.endDate);
                    }
                }

                dateRange = String.format(getString(R.string.start_time_end_time), start, end);
            }
            // The formatted start day is put directly in front of the range text, with no
            // separator added here.
            dateTextView.setText(DateUtil.formatWeekdayMonthDay(sDate) + dateRange);

        }

    }
        /**
         * DataSource data for both children: the last applied chart data, null before the first
         * fetch unless restored.
         */
        @Override
        public final WebChartData getChartData() {
        return chartData;
    }
    /**
     * Returns the live object, so children see later changes to metrics and range without calling
     * again.
     */
    @Override
    public final ChartPresentation getChartPresentation() {
        return chartPresentation;
    }

    // callback on exercise change
    @Override
    public final void onExerciseChanged(ActivityFeedExercise e) {
        // Updates the presentation, the summary fragment and the header. The outer exercise field
        // is left as it was, and RunAfterUserInfo still reads that field.
        chartPresentation.setExercise(e);

        // update metrics data
        Fragment f = getChildFragmentManager().findFragmentById(R.id.summary_metrics_fragment);
        if (f instanceof ChartSummaryMetricsFragment) {
            ((ChartSummaryMetricsFragment) f).setExercise(e);
        }

        updateHeader();
    }

    // callback on range change
    @Override
    public final void onRangeChanged(Axis<Date> range) {
        // Called when the chart's visible range changes; the header is redrawn from the new range
        // before the summary is refreshed.
        this.chartPresentation.startDate = range.min;
        this.chartPresentation.endDate = range.max;

        updateHeader();

        if (isAdded()) {
            ChartSummaryMetricsFragment fragment = (ChartSummaryMetricsFragment) getChildFragmentManager().findFragmentById(R.id.summary_metrics_fragment);
            if (fragment != null) {
                fragment.onComplete();
            }
        }
    }

    @Override
    public final void onDataUpdated(long from, long to, String contextdata) {

        // The chart asks for data over a millisecond range. The result comes back through the
        // normal fetch sequence, carrying the chart's context string.
        this.fetchChartData(new Date(from), new Date(to), contextdata);
    }

    // refreshes the summary metrics fragment
    private static void refreshSummaryMetrics(Fragment fragment) {
        // Does nothing for null or for a fragment of another type; the same holds for
        // refreshChart.
        if (fragment instanceof ChartSummaryMetricsFragment) {
            ((ChartSummaryMetricsFragment) fragment).onComplete();
        }
    }

    // refreshes the chart fragment
    private static void refreshChart(Fragment fragment) {
        if (fragment instanceof InteractiveShadyPChartFragment) {
            ((InteractiveShadyPChartFragment) fragment).onComplete();
        }
    }

    /**
     * Looked up in onCreateView and may be null if the layout lacks it, which every use checks.
     */
    View progressBar = null;
}
