/*
 * Shows one night's sleep record at a time for a chosen day. A background FetchTask loads that
 * day's sleep activities, plus user info, trend and summary, through the web caller. Back on the
 * UI thread, updateNavigationViews draws the date header and arrows, and updateSleepViews draws
 * the chart, times and per-stage metric rows. The fields selectedDate, activityIndex,
 * sleepActivities, sleepTrend, sleepQuality and dataShown are shared: the fetch writes them and
 * the renderers and click listeners read them. Arrows step within a day and otherwise refetch the
 * date stored in the button's tag. Tapping the chart, or rotating to landscape when auto-rotation
 * is on, opens SleepLandscapeActivity.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SleepMetricDialog;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.util.SleepUtil;
import com.torbetec.android.basis.peak.view.chart.SleepChart;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebActivityContent;
import com.torbetec.android.basis.peak.web.data.WebSleepSummary;
import com.torbetec.android.basis.peak.web.data.WebSleepTrend;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepPortraitActivity extends OverlayActivity {

    /**
     * The day currently shown. FetchTask overwrites it in onPostExecute with the date it actually
     * fetched, which on the first load may be the previousHour date instead of the one requested.
     */
    Date selectedDate;
    /**
     * Stays null until the first fetch reads the user's join time. While it is null, the date
     * navigation stays hidden and the date picker gets no minimum date.
     */
    Date joinedDate;
    /**
     * Last sync time in seconds, read from user info together with joinedDate; used only to
     * compute minutes since the last sync for the analytics event.
     */
    private long lastSyncedTime;
    /**
     * True from onCreate until the first loadData call. Only during that call may an empty result
     * for today fall back to the previousHour date.
     */
    private boolean isInitialLoad;
    private View dateNavigationView;
    private ImageButton previousDateButton;
    private ImageButton nextDateButton;
    private TextView dateCountText;
    private TextView dateDayText;
    private TextView dateDayMonthText;
    /**
     * Replaced by every fetch; activityIndex points into it and is assumed in range whenever the
     * list is non-empty.
     */
    private ArrayList<WebActivityContent.SleepActivity> sleepActivities;
    /**
     * Set to -1 in onCreate to mark that nothing has loaded yet; onResume uses that value to tell
     * a first start from a return to the screen.
     */
    int activityIndex;
    protected MenuItem refreshMenuItem;
    private FetchTask fetchTask;
    private ViewGroup moreMetricsLayout;
    private OrientationEventListener orientationListener;
    /**
     * Cleared on pause, so after returning the orientation listener must see a fresh upright
     * reading before it may launch the landscape screen.
     */
    private boolean landscapeOrientationSeen;
    private boolean autoRotationEnabled;
    private WebSleepTrend sleepTrend;
    /**
     * Quality score from the most recent summary. It keeps its previous value when a day has no
     * activities or the summary is null.
     */
    private int sleepQuality;
    /**
     * Set true only once updateSleepViews has fully drawn a record. Chart taps, metric dialogs and
     * the landscape launch all do nothing while it is false.
     */
    boolean dataShown;
    private View loadingLayout;
    /**
     * Reused across renders and cleared each time. It is passed to the chart in the fixed order
     * rem, light, deep, interruption, toss and turn.
     */
    private ArrayList<Pair<String, String>> metricPairs = new ArrayList<Pair<String, String>>();

    /**
     * Makes sure a date selection triggers at most one fetch per opening of the date picker.
     */
    boolean datePickerHandled = false;

    /**
     * One load round for one date. The background step writes most outer fields directly, but the
     * list and index are copied in by onPostExecute; the UI steps then swap the loading indicator
     * and draw the views or show a failure alert.
     */
    private class FetchTask extends AsyncTask<Void, Void, Boolean> {

        private Date date;
        private boolean showProgress;
        private long startTimestamp;
        private int requestedIndex;
        /**
         * When the start timestamp finds no match and requestedIndex is out of range, choose the
         * last activity of the day instead of the first.
         */
        private boolean selectLatestIfEmpty;
        private ArrayList<WebActivityContent.SleepActivity> fetchedActivities;
        private int fetchedIndex;

        FetchTask(Date date, boolean showProgress, long startTimestamp, int requestedIndex, boolean selectLatestIfEmpty) {
            this.date = date;
            this.showProgress = showProgress;
            this.startTimestamp = startTimestamp;
            this.requestedIndex = requestedIndex;
            this.selectLatestIfEmpty = selectLatestIfEmpty;
        }

        /**
         * Makes blocking web calls on the background thread, picks the list and index that
         * onPostExecute copies into sleepActivities and activityIndex, and fills joinedDate,
         * lastSyncedTime, sleepTrend and sleepQuality. Any exception is
         * logged and turned into false, so onPostExecute shows the failure alert instead of
         * drawing.
         */
        private Boolean loadData() {
            try {
                // The listener overrides nothing, because every call below takes its result as a
                // direct return value.
                WebController.Listener emptyListener =
                        new WebController.Listener() {
                        };
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, emptyListener);

                // These locals shadow the shared fields; onPostExecute copies them in on the UI thread.
                ArrayList<WebActivityContent.SleepActivity> sleepActivities = caller.getSleepActivities(date);
                // On the first load for today with no records, it retries with
                // DateUtil.previousHour(date). The fetched date moves only if that retry returns
                // records, and onPostExecute then copies it into selectedDate.
                if (isInitialLoad && sleepActivities.size() == 0 && DateUtil.isToday(date)) {
                    Date previousDate = DateUtil.previousHour(date);
                    sleepActivities = caller.getSleepActivities(previousDate);
                    if (sleepActivities.size() > 0) {
                        date = previousDate;
                    }
                }
                // Cleared even when the result is empty, so later fetches never use the fallback.
                isInitialLoad = false;

                // Index choice in priority order: exact start-time match, then requestedIndex if
                // in range, then last or first. Example with 3 activities, no match and
                // requestedIndex 5: selectLatestIfEmpty true gives 2, false gives 0. An empty list
                // gives 0, which the renderers guard with size checks.
                int newIndex = -1;
                int activityIndex;
                if (startTimestamp != -1) {
                    for (int i=0; i<sleepActivities.size(); i++) {
                        if (sleepActivities.get(i).start_time.timestamp == startTimestamp) {
                            newIndex = i;
                            break;
                        }
                    }
                }
                if (newIndex != -1) {
                    activityIndex = newIndex;
                } else if (requestedIndex >= 0 && requestedIndex < sleepActivities.size()) {
                    activityIndex = requestedIndex;
                } else {
                    if (selectLatestIfEmpty && sleepActivities.size() > 0) {
                        activityIndex = sleepActivities.size() - 1;
                    } else {
                        activityIndex = 0;
                    }
                }

                // User info is fetched once per activity instance. joined is in seconds and is
                // cast to long before multiplying by 1000, which keeps the millisecond value from
                // overflowing an int. The Calendar round trip gives back the same instant.
                if (joinedDate == null) {
                    WebUserInfo userInfo = caller.getUserInfo();
                    Date d = new Date(userInfo.profile.joined * 1000);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    joinedDate = cal.getTime();

                    lastSyncedTime = userInfo.last_synced;
                }

                try {
                    JSONObject mpData = new JSONObject();
                    mpData.put("Screen", "Sleep");
                    // Both values are in seconds. Example: now 1,000,000 and last sync 996,400
                    // give 3600 / 60 = 60 minutes. Integer division drops any partial minute.
                    mpData.put("MinutesSinceLastSync", (new Date().getTime() / 1000 - lastSyncedTime) / 60);
                    Global.INSTANCE.mixPanel.track("ViewScreen", mpData);
                } catch (JSONException e) {
                    Log.warn("SleepPortraitActivity", "JSONException: " + e.getMessage());
                }

                // Trend and summary are requested only when the day has activities. Otherwise
                // sleepTrend and sleepQuality keep their values from the previous day.
                if (sleepActivities.size() > 0) {
                    sleepTrend = caller.getSleepTrend(date);

                    WebSleepSummary sleepSummary = caller.getSleepSummary(date);
                    if (sleepSummary != null) {
                        sleepQuality = sleepSummary.content.quality;
                    }
                }
                fetchedActivities = sleepActivities;
                fetchedIndex = activityIndex;
                return true;
            } catch (Exception e) {
                Log.warn("SleepPortraitActivity", "Failed to fetch data "+e);
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            if (!showProgress) {
                LoadingUtil.showLoading(loadingLayout);
            } else {
                refreshMenuItem.setActionView(R.layout.actionbar_progress);
            }
            if (joinedDate == null) {
                dateNavigationView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadData();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Assigned even when the load failed, so selectedDate always follows the last
            // completed fetch.
            selectedDate = date;
            if (showProgress) {
                onLoadingFinished();
                showProgress = false;
            } else {
                LoadingUtil.hideLoading(loadingLayout);
            }
            if (aBoolean) {
                sleepActivities = fetchedActivities;
                activityIndex = fetchedIndex;
                // Navigation is drawn only once joinedDate exists, because the previous-arrow rule
                // compares against it. The view is made visible again if onPreExecute hid it.
                if (joinedDate != null) {
                    updateNavigationViews();
                    if (dateNavigationView.getVisibility() == View.INVISIBLE) {
                        dateNavigationView.setVisibility(View.VISIBLE);
                    }
                }
                updateSleepViews();
            } else {
                // The failure alert has no buttons; the user closes it by touching outside it or
                // pressing back.
                AlertDialog.Builder builder = new AlertDialog.Builder(SleepPortraitActivity.this);

                builder.setTitle(R.string.loading_title_failed)
                        .setMessage(R.string.loading_details_failed);
                AlertDialog builtAlert = builder.create();
                builtAlert.setCanceledOnTouchOutside(true);
                builtAlert.show();
            }
        }

        @Override
        protected void onCancelled() {
            onLoadingFinished();
        }
    }

    /**
     * Binds the views and listeners and sets the starting date: now, or the arg_sleep_day_millis
     * extra when one is given. No fetch starts here; onResume starts it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sleep_android_activity);

        dateNavigationView = findViewById(R.id.sleep_date_navigation);
        dateCountText = (TextView) findViewById(R.id.dateSelectorTitleCount);
        dateDayText = (TextView) findViewById(R.id.dateSelectorTitleDay);
        dateDayMonthText = (TextView) findViewById(R.id.dateSelectorTitleDayMonth);
        previousDateButton = (ImageButton) findViewById(R.id.dateSelectorLeft);
        previousDateButton.setOnClickListener(previousClickListener);
        nextDateButton = (ImageButton) findViewById(R.id.dateSelectorRight);
        nextDateButton.setOnClickListener(nextClickListener);
        moreMetricsLayout = (ViewGroup) findViewById(R.id.sleep_more_metrics_layout);
        loadingLayout = findViewById(R.id.loading_progress_layout);

        selectedDate = new Date();
        activityIndex = -1;
        isInitialLoad = true;

        Bundle extras = getIntent().getExtras();
        // -1 is the "absent" marker, so an extra whose value is exactly -1 is treated as missing.
        if (extras != null && extras.getLong("arg_sleep_day_millis", -1) != -1) {
            selectedDate.setTime(extras.getLong("arg_sleep_day_millis"));
        }

        // Reads the system auto-rotate setting once; updateOrientationListener reads it again on
        // every resume and after each dialog closes.
        autoRotationEnabled = Settings.System.getInt(
                getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        if (autoRotationEnabled) {
            startOrientationListener();
        }

        ActivityUtil.setActionBarTitle(this, getString(R.string.sleep).toUpperCase());
    }

    /**
     * Starts a new task only when none is running. A call made while a fetch is in progress is
     * dropped, not queued; for example, tapping next during a load does nothing. A cancelled or
     * finished task is replaced.
     */
    final synchronized void fetchData(Date date, boolean showProgress, long startTimestamp, int requestedIndex, boolean selectLatestIfEmpty) {
        if (fetchTask == null || !fetchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            fetchTask = new FetchTask(date, showProgress, startTimestamp, requestedIndex, selectLatestIfEmpty);
            fetchTask.execute();
        }
    }

    /**
     * Restarts the load on every resume. On the first resume, activityIndex is -1 and the record
     * is chosen by the arg_sleep_start_millis extra. On later resumes, the current index is kept
     * and the record is chosen by position.
     */
    public void onResume() {
        super.onResume();

        long startTimestamp = -1;
        int requestedIndex;
        if (activityIndex != -1) {
            requestedIndex = activityIndex;
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getLong("arg_sleep_start_millis", -1) != -1) {
                // Converted from milliseconds to seconds to match start_time.timestamp; for
                // example 1,400,000,000,000 ms becomes 1,400,000,000.
                startTimestamp = extras.getLong("arg_sleep_start_millis")/ 1000;
            }
            requestedIndex = -1;
        }

        fetchData(selectedDate, false, startTimestamp, requestedIndex, true);


        // Enables the orientation listener again, which onPause disabled, and picks up any change
        // to the auto-rotate setting.
        updateOrientationListener();
    }

    public void onPause() {
        super.onPause();

        // Cancels a running fetch so it cannot draw after the screen has left. Clearing the field
        // lets the fetch in onResume start at once.
        if (fetchTask != null && fetchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            fetchTask.cancel(true);
            fetchTask = null;
            onLoadingFinished();
        }

        landscapeOrientationSeen = false;
        if (autoRotationEnabled && orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sleep_options, menu);

        // refreshMenuItem stays null until this runs. onLoadingFinished checks for null, but
        // onPreExecute with showProgress true uses it directly.
        refreshMenuItem = menu.findItem(R.id.option_refresh);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isMenuItemHandled = true;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.option_refresh:
                // Refresh drops the cached data for the selected date so the fetch downloads it
                // again. It then reloads with the action bar spinner and keeps the current index
                // if it is still in range.
                fetchTask.cancel(true);
                fetchTask = null;
                LoadingUtil.hideLoading(loadingLayout);
                Global.INSTANCE.web.invalidateCacheForDate(selectedDate);
                fetchData(selectedDate, true, -1, activityIndex, true);
                break;
            case R.id.option_select_date:
                // Reset each time the picker opens, so the first onDateSet for this dialog is
                // acted on and any repeat is ignored.
                datePickerHandled = false;
                Calendar c = Calendar.getInstance();
                DatePickerDialog mDialog = new DatePickerDialog(
                        SleepPortraitActivity.this,
                        R.style.Theme_Basis_Dialog_Alert_Native,
                        new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Only the first call for a selection is handled
                        if (datePickerHandled) {
                            return;
                        }
                        datePickerHandled = true;
                        // Builds local midnight of the chosen day.
                        Calendar dateComps = Calendar.getInstance();

                        dateComps.set(Calendar.YEAR, year);
                        dateComps.set(Calendar.MONTH, month);
                        dateComps.set(Calendar.DATE, day);
                        dateComps.set(Calendar.HOUR_OF_DAY, 0);
                        dateComps.set(Calendar.MINUTE, 0);
                        dateComps.set(Calendar.SECOND, 0);
                        dateComps.set(Calendar.MILLISECOND, 0);

                        // The join time is also cut to midnight so the join day itself can be
                        // chosen. Example: joined at 15:30 on a day, then picking that day gives
                        // midnight of that day, which is not before the joined midnight.
                        Calendar joinedDateComps = Calendar.getInstance();
                        joinedDateComps.setTime(joinedDate != null ? joinedDate : dateComps.getTime());
                        joinedDateComps.set(Calendar.HOUR_OF_DAY, 0);
                        joinedDateComps.set(Calendar.MINUTE, 0);
                        joinedDateComps.set(Calendar.SECOND, 0);
                        joinedDateComps.set(Calendar.MILLISECOND, 0);

                        if (dateComps.getTime().before(joinedDateComps.getTime())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SleepPortraitActivity.this);

                            builder.setTitle(R.string.habit_no_data)
                                    .setMessage(R.string.habit_date_precedes);
                            AlertDialog builtAlert = builder.create();
                            builtAlert.setCanceledOnTouchOutside(true);
                            builtAlert.show();
                        } else {
                            selectedDate = dateComps.getTime();
                            // Loads the chosen day with the spinner and shows its last record,
                            // since there is no timestamp or index.
                            fetchData(selectedDate, true, -1, -1, true);
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                // Limits the picker to the range from the join date to now, so the before-join
                // alert above rarely shows.
                mDialog.getDatePicker().setMaxDate(new Date().getTime());
                if (joinedDate != null) {
                    mDialog.getDatePicker().setMinDate(joinedDate.getTime());
                }
                mDialog.show();
                break;

            case R.id.option_jump_to_today:
                // Jump to today uses the full loading layout instead of the action bar spinner.
                selectedDate = new Date();
                fetchData(selectedDate, false, -1, -1, true);
                break;
            default:
                isMenuItemHandled = false;
        }

        return isMenuItemHandled;
    }

    @Override
    protected final void onLoadingFinished() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    /**
     * Steps back one record within the day without fetching. At the first record it loads the date
     * stored in the tag and shows that day's last record. Example: 3 records at index 1 moves to
     * index 0 and redraws; at index 0 it fetches the earlier date.
     */
    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // If a new fetch returned fewer records, the index is pulled back to the last item
            // before stepping.
            if (activityIndex > 0 && activityIndex >= sleepActivities.size()) {
                Log.warn("SleepPortraitActivity", "The index into the sleep activity array is greater then the array length, resetting to the last item");
                activityIndex = sleepActivities.size() - 1;
            }

            if (activityIndex > 0) {
                activityIndex--;
                updateSleepViews();
                updateNavigationViews();
            } else {
                // The tag is DateUtil.previousHour(selectedDate), set by updateNavigationViews
                // when the selected day is after the join day.
                selectedDate = (Date) v.getTag();
                fetchData(selectedDate, true, -1, -1, true);
            }
        }
    };

    /**
     * Steps forward one record within the day. At the last record it loads the date in the tag
     * with selectLatestIfEmpty false, so that day opens on its first record.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Covers the -1 index from onCreate, for example if an arrow fires before the first
            // fetch has set an index.
            if (activityIndex < 0) {
                Log.warn("SleepPortraitActivity", "The index into the sleep activity array is less then 0, resetting to 0");
                activityIndex = 0;
            }

            if (activityIndex < sleepActivities.size() - 1) {
                activityIndex++;
                updateSleepViews();
                updateNavigationViews();
            } else {
                selectedDate = (Date) v.getTag();
                fetchData(selectedDate, true, -1, -1, false);
            }
        }
    };

    /**
     * Redraws the header and arrow states from sleepActivities, activityIndex, selectedDate and
     * joinedDate. Each arrow's tag holds the date the arrow will fetch when it is at the edge of
     * the list.
     */
    private void updateNavigationViews() {
        if (sleepActivities.size() > 0) {
            if (sleepActivities.size() > 1) {
                // The counter shows only when there is more than one record. Its arguments are the
                // 1-based position and the total; for example index 1 of 3 passes 2 and 3.
                String dateCountString = String.format(getResources().getString(R.string.sleep_index_of_total), activityIndex + 1, sleepActivities.size());
                dateCountText.setText(dateCountString);
            } else {
                dateCountText.setText("");
            }

            // The weekday label comes from the selected record's start time, given in seconds and
            // multiplied by 1000.
            String day = DateUtil.formatWeekdayLabel(
                    new Date(sleepActivities.get(activityIndex).start_time.timestamp * 1000),
                    selectedDate,
                    getResources().getString(R.string.sleep_night));
            dateDayText.setText(" " + day);
        } else {
            dateCountText.setText("");
            dateDayText.setText(DateUtil.formatWeekdayName(selectedDate));
        }

        dateDayMonthText.setText(" " + DateUtil.formatMonthDay(selectedDate).toString().toUpperCase());

        if (joinedDate == null) {
            Log.warn("SleepPortraitActivity", "setNavigationViews was called but user joined date is null");
        }

        // Previous gets a date tag when the selected day is after the join day. On the join day it
        // stays clickable only for stepping back within the day. At the first record of the join
        // day it is greyed out and its tag is cleared.
        if (joinedDate != null && DateUtil.isAfterDay(selectedDate, joinedDate)) {
            previousDateButton.setClickable(true);
            previousDateButton.setTag(DateUtil.previousHour(selectedDate));
            previousDateButton.setImageResource(R.drawable.navigation_arrowleft_selector);
        } else if (activityIndex > 0) {
            previousDateButton.setClickable(true);
            previousDateButton.setImageResource(R.drawable.navigation_arrowleft_selector);
        } else {
            previousDateButton.setClickable(false);
            previousDateButton.setTag(null);
            previousDateButton.setImageResource(R.drawable.navigation_arrowleft_light);
        }

        // On today, next only steps within the day and is disabled at the last record. On earlier
        // days it is always enabled and tagged with DateUtil.nextDay(selectedDate).
        if (DateUtil.isToday(selectedDate)) {
            if (activityIndex < sleepActivities.size() - 1) {
                nextDateButton.setImageResource(R.drawable.navigation_arrowright_selector);
                nextDateButton.setClickable(true);
            } else {
                nextDateButton.setImageResource(R.drawable.navigation_arrowright_light);
                nextDateButton.setClickable(false);
                nextDateButton.setTag(null);
            }
        } else {
            nextDateButton.setImageResource(R.drawable.navigation_arrowright_selector);
            nextDateButton.setClickable(true);
            nextDateButton.setTag(DateUtil.nextDay(selectedDate));
        }
    }

    /**
     * Snapshot of one night's totals sent with the analytics event when a metric dialog opens.
     */
    private class MixPanelData {
        private long durationMinutes;
        private double pctRem;
        private double pctDeep;
        private double pctLight;
        private int sleepScore;
        private int interruptions;

        public MixPanelData(long durationMinutes, double pctRem, double pctDeep, double pctLight, int sleepScore, int interruptions) {
            this.durationMinutes = durationMinutes;
            this.pctRem = pctRem;
            this.pctDeep = pctDeep;
            this.pctLight = pctLight;
            this.sleepScore = sleepScore;
            this.interruptions = interruptions;
        }
    }

    /**
     * Opens the metric detail dialog for one tapped row, but only while dataShown is true. It
     * first sends an analytics event when it has snapshot data. The orientation listener is paused
     * while the dialog is up and resumed when it closes.
     */
    private class SleepMetricOnClickListener implements View.OnClickListener {

        private String displayValue;
        private String subtitle;
        private String metricType;
        private int metricCount;
        private MixPanelData mixPanelData;

        public SleepMetricOnClickListener(String displayValue, String subtitle, String metricType, int metricCount, MixPanelData mixPanelData) {
            this.displayValue = displayValue;
            this.subtitle = subtitle;
            this.metricType = metricType;
            this.metricCount = metricCount;
            this.mixPanelData = mixPanelData;
        }

        @Override
        public void onClick(View v) {
            if (dataShown) {
                if (mixPanelData != null) {
                    try{
                        JSONObject props = new JSONObject();
                        props.put("Metric", SleepUtil.getSleepHelpEvent(metricType));
                        props.put("Length", mixPanelData.durationMinutes);
                        props.put("PctREM", mixPanelData.pctRem);
                        props.put("PctDeep", mixPanelData.pctDeep);
                        props.put("PctLight", mixPanelData.pctLight);
                        props.put("Interruptions", mixPanelData.interruptions);
                        props.put("SleepScore", mixPanelData.sleepScore);
                        Global.INSTANCE.mixPanel.track("SleepHelpModal", props);
                    } catch (JSONException e){
                        Log.warn("SleepPortraitActivity", "JSONException: "+ e.getMessage());
                    }
                }

                SleepMetricDialog dialog = new SleepMetricDialog(SleepPortraitActivity.this);
                // sleepTrend is read when the row is tapped, not when the listener is built, so it
                // reflects the latest fetch.
                dialog.bindMetric(displayValue, subtitle, metricType, sleepTrend, metricCount);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Re-enables the orientation listener that was disabled below when the
                        // dialog opened.
                        getOuterActivity().updateOrientationListener();
                    }
                });
                dialog.show();

                if (autoRotationEnabled && orientationListener != null) {
                    orientationListener.disable();
                }
            }
        }

        /**
         * Inside the anonymous dismiss listener, "this" is that listener, so this accessor reaches
         * the activity.
         */
        final SleepPortraitActivity getOuterActivity() {
            return SleepPortraitActivity.this;
        }
    }

    /**
     * Draws the selected record or a status panel. The order of checks is: no record, version
     * below 2, in_progress, processing, failed, and only otherwise the full chart and metrics.
     * Each status branch hides the chart, times and dividers and clears the metric rows.
     */
    private void updateSleepViews() {

        // Cleared first, so taps that arrive while the views are being rebuilt are ignored.
        dataShown = false;

        final SleepPortraitActivity activity = this;
        WebActivityContent.SleepActivity sleepActivity = sleepActivities.size() > 0 ?
                sleepActivities.get(activityIndex) : null;

        View noDataView = findViewById(R.id.sleep_no_data);
        TextView noDataHeadlineView = (TextView) findViewById(R.id.sleep_no_data_headline);
        TextView noDataSubheadlineView = (TextView) findViewById(R.id.sleep_no_data_subheadline);
        ImageView noDataIconView = (ImageView) findViewById(R.id.sleep_no_data_icon);
        SleepChart mSleepChart = (SleepChart) findViewById(R.id.sleep_chart);

        LinearLayout sleepTimeLayout = (LinearLayout) findViewById(R.id.sleep_time_layout);

        ImageView arcDivider = (ImageView) findViewById(R.id.arc_divider);
        ImageView chartDivider = (ImageView) findViewById(R.id.chart_divider);

        if (sleepActivity == null) {
            // No sleep activity for the selected day
            noDataHeadlineView.setText(R.string.sleep_no_sleep_headline);
            noDataSubheadlineView.setText(R.string.sleep_no_sleep_subheadline);
            noDataIconView.setImageResource(R.drawable.sleep_icon_watchpillow);
            noDataView.setVisibility(View.VISIBLE);
            mSleepChart.setVisibility(View.GONE);
            sleepTimeLayout.setVisibility(View.GONE);
            arcDivider.setVisibility(View.GONE);
            chartDivider.setVisibility(View.GONE);
            moreMetricsLayout.removeAllViews();
        } else if (sleepActivity.version < 2) {
            noDataHeadlineView.setText(R.string.sleep_old_data_headline);
            noDataSubheadlineView.setText(R.string.sleep_old_data_subheadline);
            noDataIconView.setImageResource(R.drawable.sleep_icon_sheep);
            noDataView.setVisibility(View.VISIBLE);
            mSleepChart.setVisibility(View.GONE);
            sleepTimeLayout.setVisibility(View.GONE);
            arcDivider.setVisibility(View.GONE);
            chartDivider.setVisibility(View.GONE);
            moreMetricsLayout.removeAllViews();
        } else if ("in_progress".equals(sleepActivity.state)) {
            noDataHeadlineView.setText(R.string.sleep_in_progress_headline);
            noDataSubheadlineView.setText(R.string.sleep_in_progress_subheadline);
            noDataIconView.setImageResource(R.drawable.sleep_icon_alarmclock);
            noDataView.setVisibility(View.VISIBLE);
            mSleepChart.setVisibility(View.GONE);
            sleepTimeLayout.setVisibility(View.GONE);
            arcDivider.setVisibility(View.GONE);
            chartDivider.setVisibility(View.GONE);
            moreMetricsLayout.removeAllViews();
        } else if ("processing".equals(sleepActivity.state)) {
            noDataHeadlineView.setText(R.string.sleep_processing_headline);
            noDataSubheadlineView.setText(R.string.sleep_processing_subheadline);
            noDataIconView.setImageResource(R.drawable.sleep_icon_bed);
            noDataView.setVisibility(View.VISIBLE);
            mSleepChart.setVisibility(View.GONE);
            sleepTimeLayout.setVisibility(View.GONE);
            arcDivider.setVisibility(View.GONE);
            chartDivider.setVisibility(View.GONE);
            moreMetricsLayout.removeAllViews();
        } else if ("failed".equals(sleepActivity.state)) {
            noDataHeadlineView.setText(R.string.sleep_failed_headline);
            noDataSubheadlineView.setText(R.string.sleep_failed_subheadline);
            noDataIconView.setImageResource(R.drawable.sleep_icon_sheep_unhappy);
            noDataView.setVisibility(View.VISIBLE);
            mSleepChart.setVisibility(View.GONE);
            sleepTimeLayout.setVisibility(View.GONE);
            arcDivider.setVisibility(View.GONE);
            chartDivider.setVisibility(View.GONE);
            moreMetricsLayout.removeAllViews();
        } else {
            // Must be cleared because the field survives between renders and the chart reads the
            // whole list.
            metricPairs.clear();

            noDataView.setVisibility(View.GONE);
            mSleepChart.setVisibility(View.VISIBLE);
            sleepTimeLayout.setVisibility(View.VISIBLE);
            arcDivider.setVisibility(View.VISIBLE);
            chartDivider.setVisibility(View.VISIBLE);

            WebActivityContent.MetricSummary remSummary = sleepActivity.GetMetricSummary("rem");
            metricPairs.add(new Pair<String, String>(metricPercentText(remSummary), metricValueText(remSummary)));
            WebActivityContent.MetricSummary lightSummary = sleepActivity.GetMetricSummary("light");
            metricPairs.add(new Pair<String, String>(metricPercentText(lightSummary), metricValueText(lightSummary)));
            WebActivityContent.MetricSummary deepSummary = sleepActivity.GetMetricSummary("deep");
            metricPairs.add(new Pair<String, String>(metricPercentText(deepSummary), metricValueText(deepSummary)));
            WebActivityContent.MetricSummary interruptionSummary = sleepActivity.GetMetricSummary("interruption");
            // Interruption and toss-and-turn have no sleep percent, for which metricPercentText
            // would return null, so a fixed "0%" string is paired with their counts.
            metricPairs.add(new Pair<String, String>("0%", metricValueText(interruptionSummary)));
            WebActivityContent.MetricSummary tossAndTurnSummary = sleepActivity.GetMetricSummary("toss_and_turn");
            metricPairs.add(new Pair<String, String>("0%", metricValueText(tossAndTurnSummary)));

            mSleepChart.setSleepStages(sleepActivity.start_time.timestamp,
                    sleepActivity.end_time.timestamp,
                    sleepActivity.stages,
                    sleepActivity.events,
                    sleepActivity.start_time.time_zone.name,
                    metricPairs);

            // The listener is replaced on each render. It reads activityIndex and selectedDate at
            // tap time, so the landscape screen opens on the record shown at that moment.
            mSleepChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dataShown) {
                        Global.INSTANCE.mixPanel.track("ClickSleepLandscape", new JSONObject());
                        Intent i = new Intent(activity, SleepLandscapeActivity.class);
                        i.putExtra("sleepActivityIndex", activityIndex);
                        i.putExtra("sleepSelectedDay", selectedDate.getTime());
                        startActivity(i);
                    }
                }
            });

            TextView sleepQualityValue = (TextView) findViewById(R.id.sleep_quality_value);
            // Formats a whole-number score as a percentage; for example 82 becomes "82%".
            sleepQualityValue.setText(String.format("%d%%", sleepQuality));

            // The zone offset divided by 60 as a double; for example an offset of -480 becomes
            // -8.0. It is used only for the weekday labels.
            double hourOffset = (double) sleepActivity.start_time.time_zone.offset / 60;

            // Timestamps are in seconds and are cast to long before multiplying by 1000, so the
            // result cannot overflow an int.
            long startTimestamp = sleepActivity.start_time.timestamp * 1000;
            TextView startTime = (TextView) findViewById(R.id.sleep_starttime_value);
            startTime.setText(DateUtil.formatTimeInZone(startTimestamp, sleepActivity.start_time.time_zone.name));

            TextView start_day = (TextView) findViewById(R.id.sleep_start_day);
            start_day.setText(DateUtil.formatWeekdayWithOffset(startTimestamp, hourOffset));

            long endTimestamp = sleepActivity.end_time.timestamp * 1000;
            TextView endTime = (TextView) findViewById(R.id.sleep_endtime_value);
            // Both start and end are formatted in the start time's zone name, so they share one
            // clock.
            endTime.setText(DateUtil.formatTimeInZone(endTimestamp, sleepActivity.start_time.time_zone.name));

            TextView end_day = (TextView) findViewById(R.id.sleep_end_day);
            end_day.setText(DateUtil.formatWeekdayWithOffset(endTimestamp, hourOffset));

            TextView totalTime = (TextView) findViewById(R.id.sleep_totaltime_value);
            totalTime.setText(DateUtil.formatDuration((long) sleepActivity.activityDurationMinutes()));

            // Percentages are taken over the sum of the four stage minutes. Example: rem 90, deep
            // 60, light 240, unknown 10 gives a total of 400, so pctRem is 22.5, pctDeep 15.0 and
            // pctLight 60.0.
            int totalSleepMinutes =
                    sleepActivity.sleep.rem_minutes +
                            sleepActivity.sleep.deep_minutes +
                            sleepActivity.sleep.light_minutes +
                            sleepActivity.sleep.unknown_minutes;
            double pctRem = 100 * ((double) sleepActivity.sleep.rem_minutes / totalSleepMinutes);
            double pctDeep = 100 * ((double) sleepActivity.sleep.deep_minutes / totalSleepMinutes);
            double pctLight = 100 * ((double) sleepActivity.sleep.light_minutes / totalSleepMinutes);

            MixPanelData mixPanelData = new MixPanelData(sleepActivity.activityDurationMinutes(), pctRem, pctDeep, pctLight, sleepQuality, sleepActivity.sleep.interruptions);

            View qualityLayout = findViewById(R.id.sleep_quality_layout);
            // The quality row opens the dialog with type modal_quality and the score as its count.
            qualityLayout.setOnClickListener(new SleepMetricOnClickListener(String.format("%d%%", sleepQuality), null, "modal_quality", sleepQuality, mixPanelData));

            View totalTimeLayout = findViewById(R.id.sleep_totaltime_value);
            totalTimeLayout.setOnClickListener(new SleepMetricOnClickListener(DateUtil.formatDuration((long) sleepActivity.activityDurationMinutes()), null, "modal_duration", sleepActivity.activityDurationMinutes(), mixPanelData));

            View startTimeLayout = findViewById(R.id.sleep_start_time_layout);
            // The start and end time rows open the same duration dialog as the total time value.
            startTimeLayout.setOnClickListener(new SleepMetricOnClickListener(DateUtil.formatDuration((long) sleepActivity.activityDurationMinutes()), null, "modal_duration", sleepActivity.activityDurationMinutes(), mixPanelData));

            View endTimeLayout = findViewById(R.id.sleep_end_time_layout);
            endTimeLayout.setOnClickListener(new SleepMetricOnClickListener(DateUtil.formatDuration((long) sleepActivity.activityDurationMinutes()), null, "modal_duration", sleepActivity.activityDurationMinutes(), mixPanelData));

            View remView = createMetricView(sleepActivity.GetMetricSummary("rem"));
            View deepView = createMetricView(sleepActivity.GetMetricSummary("deep"));
            View lightView = createMetricView(sleepActivity.GetMetricSummary("light"));
            // Kept separately because its row is added only when it has a nonzero duration.
            WebActivityContent.MetricSummary unknownSummary = sleepActivity.GetMetricSummary("unknown");
            View interruptionView = createMetricView(sleepActivity.GetMetricSummary("interruption"));
            View tossTurnView = createMetricView(sleepActivity.GetMetricSummary("toss_and_turn"));

            // Cleared before adding rows, so each render replaces the earlier columns instead of
            // adding to them.
            moreMetricsLayout.removeAllViews();

            // Two columns: rem, deep and toss-and-turn on the left; light, interruption and an
            // optional unknown row on the right.
            LinearLayout leftLayout = new LinearLayout(this);
            leftLayout.setOrientation(LinearLayout.VERTICAL);
            leftLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            leftLayout.addView(remView);
            leftLayout.addView(deepView);
            leftLayout.addView(tossTurnView);
            moreMetricsLayout.addView(leftLayout);

            LinearLayout rightLayout = new LinearLayout(this);
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            rightLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            rightLayout.addView(lightView);
            rightLayout.addView(interruptionView);
            if (unknownSummary.durationMin > 0) {
                rightLayout.addView(createMetricView(unknownSummary));
            }
            moreMetricsLayout.addView(rightLayout);

            // Set only after every view and listener is in place.
            dataShown = true;
        }
    }


    /**
     * Stage types (rem, deep, light, unknown) show their duration. Any other type shows its count
     * through the plural "times" resource; for example an interruption count of 3 passes 3 both as
     * the quantity and as the format argument.
     */
    private String metricValueText(WebActivityContent.MetricSummary summary) {
        return !summary.type.equals("rem") &&
                !summary.type.equals("deep") &&
                !summary.type.equals("light") &&
                !summary.type.equals("unknown")
                ? SleepPortraitActivity.this.getResources().
                        getQuantityString(R.plurals.times,
                                summary.count, summary.count) :
                DateUtil.formatDuration((long) summary.durationMin);
    }

    /**
     * For stage types, it returns sleepPercent when it is positive. Otherwise it returns "<1%" if
     * there were any minutes and "0%" if there were none. Example: sleepPercent 0 with durationMin
     * 4 gives "<1%". For other types it returns null.
     */
    private static String metricPercentText(WebActivityContent.MetricSummary summary) {
        if (summary.type.equals("rem") ||
                summary.type.equals("deep") ||
                summary.type.equals("light") ||
                summary.type.equals("unknown")) {
            return summary.sleepPercent > 0 ? String.format("%d%%", summary.sleepPercent) : summary.durationMin > 0 ? "<1%" : "0%";
        }

        return null;
    }

    /**
     * Inflates one metric row colored by its type and shows the refresh subtitle only for regular
     * sleep types. The row's click listener gets the same percent and value text as
     * metricPercentText and metricValueText, plus an analytics snapshot of the selected record.
     */
    private View createMetricView(WebActivityContent.MetricSummary summary) {
        View toRet = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sleep_metric_details, null);
        int color = getResources().getColor(SleepUtil.getSleepColor(summary.type));
        toRet.findViewById(R.id.sleep_metric_colorbar).setBackgroundColor(color);
        ((TextView) toRet.findViewById(R.id.sleep_metric_title)).setText(SleepUtil.getSleepTitle(summary.type, this));
        TextView subtitleView = (TextView) toRet.findViewById(R.id.sleep_metric_subtitle);
        if (SleepUtil.isRegularSleepType(summary.type)) {
            subtitleView.setText(SleepUtil.getSleepRefreshText(summary.type));
            subtitleView.setTextColor(color);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        String displayValue = metricPercentText(summary);
        // Same rule as metricValueText: duration for stage types, plural count for the rest.
        String subtitle = !summary.type.equals("rem") &&
                !summary.type.equals("deep") &&
                !summary.type.equals("light") &&
                !summary.type.equals("unknown")
                ? SleepPortraitActivity.this.getResources().
                        getQuantityString(R.plurals.times,
                                summary.count, summary.count) :
                DateUtil.formatDuration((long) summary.durationMin);

        MixPanelData mixPanelData = null;
        // With no records there is no snapshot, so the listener skips the analytics event but
        // still opens the dialog.
        if (sleepActivities.size() > 0) {

            WebActivityContent.SleepActivity sleepActivity = sleepActivities.get(activityIndex);
            int totalSleepMinutes =
                    sleepActivity.sleep.rem_minutes +
                            sleepActivity.sleep.deep_minutes +
                            sleepActivity.sleep.light_minutes +
                            sleepActivity.sleep.unknown_minutes;
            double pctRem = 100 * ((double) sleepActivity.sleep.rem_minutes / totalSleepMinutes);
            double pctDeep = 100 * ((double) sleepActivity.sleep.deep_minutes / totalSleepMinutes);
            double pctLight = 100 * ((double) sleepActivity.sleep.light_minutes / totalSleepMinutes);
            mixPanelData = new MixPanelData(sleepActivity.activityDurationMinutes(), pctRem, pctDeep, pctLight, sleepQuality, sleepActivity.sleep.interruptions);
        }

        toRet.setClickable(true);
        toRet.setOnClickListener(new SleepMetricOnClickListener(displayValue, subtitle, summary.type, summary.count, mixPanelData));

        return toRet;
    }

    /**
     * Only builds the listener; it starts receiving readings when updateOrientationListener
     * enables it. Readings are in degrees from 0 to 359, or -1 when the device lies flat.
     */
    private void startOrientationListener() {
        final SleepPortraitActivity activity = this;

        orientationListener = new OrientationEventListener(SleepPortraitActivity.this, SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Ignores flat-device readings and also exactly 0 degrees.
                if (orientation <= 0) {
                    return;
                }

                // A portrait reading must be seen before a landscape reading opens the landscape screen
                if (orientation > 340 || orientation < 20 || (orientation > 170 && orientation < 190)) {
                    landscapeOrientationSeen = true;
                }

                if (dataShown && landscapeOrientationSeen) {
                    // Landscape is a reading within about 20 degrees of 90 or 270; for example 95
                    // launches and 45 does not. The listener disables itself right after
                    // launching, so one turn opens only one landscape screen.
                    if ((orientation > 70 && orientation < 110) || (orientation > 250 && orientation < 290)) {
                        Global.INSTANCE.mixPanel.track("SleepLandscape", new JSONObject());
                        Intent i = new Intent(activity, SleepLandscapeActivity.class);
                        i.putExtra("sleepActivityIndex", activityIndex);
                        i.putExtra("sleepSelectedDay", selectedDate.getTime());
                        activity.startActivity(i);
                        orientationListener.disable();
                    }
                }
            }
        };
    }

    /**
     * Reads the auto-rotate setting again and creates the listener if the setting has just been
     * turned on. Whenever the setting is on, it enables the listener.
     */
    private void updateOrientationListener() {
        boolean autoEnabled = Settings.System.getInt(
                getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        if (autoEnabled != autoRotationEnabled) {
            autoRotationEnabled = autoEnabled;
            if (autoRotationEnabled && orientationListener == null) {
                startOrientationListener();
            }
        }
        if (autoRotationEnabled && orientationListener != null) {
            orientationListener.enable();
        }
    }
}
