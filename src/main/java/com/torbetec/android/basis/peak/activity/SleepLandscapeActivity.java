/*
 * Shows one night's sleep sessions in landscape on a chart and a scrubber, with a button that
 * merges neighbouring sessions into one view. onCreate does its setup only in landscape
 * orientation: it injects dependencies, reads the selected index and day from the intent, and
 * starts a FetchTask. The task loads that day's sessions, adds the next or previous day's sessions
 * when an edge session falls in the morning window, sorts everything by start, and publishes the
 * result on the UI thread. showSelectedSleep draws the selected session and gathers the sessions
 * chained to it into forward and backward lists, which the nearby button merges. When auto-rotate
 * is on, an orientation listener finishes the activity once the device returns to portrait after
 * having reached landscape.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.LoadingUtil;
import com.torbetec.android.basis.peak.view.chart.SleepChart;
import com.torbetec.android.basis.peak.view.chart.SleepScrubber;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebActivityContent;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.joda.time.DateTime;

public class SleepLandscapeActivity extends OverlayActivity {
        @Inject Resources resources;
        @Inject Provider<WebController.Caller> callerProvider;

        @InjectView(R.id.nearby_sleep_button) TextView nearbySleepButton;
        @InjectView(R.id.sleep_chart) SleepChart sleepChart;
        @InjectView(R.id.sleep_scrubber) SleepScrubber sleepScrubber;

        /**
         * Every fetched session, sorted by start time; null until the first successful fetch, and
         * replaced only in onPostExecute.
         */
        private ArrayList<WebActivityContent.SleepActivity> sleepActivities;
        /**
         * The selected session followed by each later session linked to it through
         * DateUtil.isWithinOneHour; showSelectedSleep rebuilds this list.
         */
        private ArrayList<WebActivityContent.SleepActivity> forwardActivities;
        /**
         * Earlier sessions linked backward from the selected one; showSelectedSleep removes the
         * selected session itself from this list so it isn't counted twice.
         */
        private ArrayList<WebActivityContent.SleepActivity> backwardActivities;
        /**
         * Index into sleepActivities; a fetch shifts it by the number of previous-day sessions it
         * adds.
         */
        private int selectedIndex;
        /**
         * Millisecond value of the selected day taken from the intent, 0 if the extra is absent;
         * it is used for the chart date and as the day each fetch requests.
         */
        private long selectedDay;

        private boolean autoRotateEnabled;
        /**
         * Stays false until the sensor reports a landscape angle, so portrait readings taken
         * before that don't close the activity.
         */
        private boolean landscapeReached;
        private OrientationEventListener orientationListener;

        private View loadingLayout;

        /**
         * The current or most recent fetch; onPause cancels and nulls a running one so that
         * onResume can start it again.
         */
        private SleepLandscapeActivity.FetchTask fetchTask;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // only set up the sleep landscape activity when in landscape orientation
            if(this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                ((BasisApplication)getApplication()).getObjectGraph().inject(this);

                ActivityUtil.setActionBarTitle(this, getString(R.string.sleep).toUpperCase());
                setContentView(R.layout.sleep_activity);
                // This must follow setContentView, because the annotated views are looked up in
                // the layout that was just set.
                ButterKnife.inject(this);

                // With the default of 0, a missing extra selects the first session.
                selectedIndex = getIntent().getIntExtra("sleepActivityIndex", 0);
                selectedDay = getIntent().getLongExtra("sleepSelectedDay", 0);

                // see if they have auto-rotate turned off
                autoRotateEnabled = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

                // if they have auto-rotate on, we want to auto-return to portrait mode.  setup a listener to
                // alert us to changes in rotation
                if (autoRotateEnabled)
                    enableRotationListener();

                // if they click the nearby sleep activities button, redraw the sleep chart with the nearby
                // activities merged together
                this.nearbySleepButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button text holds the toggle state: while it reads the "show
                            // nearby" string, only the single session is shown, so this branch
                            // switches to the merged view.
                            if (nearbySleepButton.getText().toString().equals(resources.getString(R.string.sleep_show_nearby)))
                            {
                                nearbySleepButton.setText(resources.getString(R.string.sleep_nearby));
                                nearbySleepButton.setBackground(resources.getDrawable(R.drawable.nearby_sleep_button));

                                ArrayList<WebActivityContent.SleepActivity> totalActivities = new ArrayList<WebActivityContent.SleepActivity>();

                                // forwardActivities already contains the selected session and
                                // backwardActivities does not, so joining the two and sorting
                                // gives every chained session once, in start order.
                                totalActivities.addAll(forwardActivities);
                                totalActivities.addAll(backwardActivities);

                                Collections.sort(totalActivities, new SleepActivityStartComparator());

                                List<WebActivityContent.SleepStage> allStages = new ArrayList<WebActivityContent.SleepStage>();
                                List<WebActivityContent.SleepEvent> allEvents = new ArrayList<WebActivityContent.SleepEvent>();

                                int allDuration = 0;

                                for (int i = 0; i < totalActivities.size(); i++)
                                {
                                    allStages.addAll(totalActivities.get(i).stages);

                                    // A synthetic gap stage is added between each consecutive pair
                                    // of sessions, running from one session's end to the next
                                    // one's start; the last session gets no gap after it.
                                    if (i < totalActivities.size() -1 )
                                    {
                                        WebActivityContent.SleepStage stage = new WebActivityContent.SleepStage();

                                        stage.start_time = totalActivities.get(i).end_time;
                                        stage.end_time = totalActivities.get(i+1).start_time;
                                        stage.type = resources.getString(R.string.sleep_summary_title_gap);
                                        // The difference is divided by 60 with integer division,
                                        // which truncates: a difference of 930 gives 15.
                                        stage.minutes = Math.round(totalActivities.get(i + 1).start_time.timestamp - totalActivities.get(i).end_time.timestamp) / 60;

                                        allStages.add(stage);
                                    }

                                    allEvents.addAll(totalActivities.get(i).events);
                                    // Only session minutes are added to the total, so gap stages
                                    // contribute nothing to the duration shown.
                                    allDuration += totalActivities.get(i).activityDurationMinutes();
                                }

                                // The merged chart runs from the first session's start to the last
                                // session's end and uses the first session's time zone for all of
                                // them.
                                sleepChart.setNightSleep(new Date(selectedDay),
                                        totalActivities.get(0).start_time.timestamp,
                                        totalActivities.get(totalActivities.size() - 1).end_time.timestamp,
                                        allStages, allEvents,
                                        DateUtil.formatDuration(allDuration),
                                        totalActivities.get(0).start_time.time_zone.name);

                                sleepScrubber.layoutStages(
                                        totalActivities.get(0).start_time.timestamp,
                                        totalActivities.get(totalActivities.size() - 1).end_time.timestamp,
                                        allStages,
                                        totalActivities.get(0).start_time.time_zone.name);
                            }
                            else
                            {
                                // Switching back redraws only the selected session, the same view
                                // that showSelectedSleep produces.
                                nearbySleepButton.setText(resources.getString(R.string.sleep_show_nearby));
                                nearbySleepButton.setBackgroundColor(resources.getColor(R.color.show_nearby_sleep_button_background));

                                WebActivityContent.SleepActivity activity = sleepActivities.get(selectedIndex);


                                sleepChart.setNightSleep(new Date(selectedDay), activity.start_time.timestamp,
                                        activity.end_time.timestamp,
                                        activity.stages, activity.events, DateUtil.formatDuration(activity.activityDurationMinutes()),
                                        activity.start_time.time_zone.name);

                                sleepScrubber.layoutStages(activity.start_time.timestamp, activity.end_time.timestamp, activity.stages, activity.start_time.time_zone.name);
                            }
                        }
                    }
                );

                // loadingLayout must be found before startFetch, because FetchTask.onPreExecute
                // shows it; it stays null outside landscape, which keeps onResume from fetching.
                this.loadingLayout = findViewById(R.id.loading_progress_layout);
                this.startFetch();
            }
        }

        @Override
        public void onResume() {

            super.onResume();

            // determine if the auto-rotate was just turned on or off
            boolean newAutoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
            // Auto-rotate may have been changed in system settings while paused. A listener is
            // created only when the setting turns on; when it turns off, an existing listener is
            // kept but not enabled.
            if (newAutoRotate != this.autoRotateEnabled)
            {
                this.autoRotateEnabled = newAutoRotate;

                // if rotate is now on and we don't have a listener in place, setup the listener
                if (this.autoRotateEnabled && this.orientationListener == null)
                    enableRotationListener();
            }

            // enable the listener that returns to portrait mode if we have auto-rotate enabled
            if (this.autoRotateEnabled && this.orientationListener != null)
                this.orientationListener.enable();

            // Restart a fetch that was cancelled by onPause.
            if (this.loadingLayout != null && this.fetchTask == null)
                this.startFetch();

            // This draws nothing until a fetch has stored activities, so outside landscape, where
            // onCreate skipped setup, it has no effect.
            showSelectedSleep();
        }

        @Override
        public void onPause() {
            super.onPause();

            // Only a running task is cancelled and cleared. A finished task stays set, so onResume
            // does not fetch data that is already shown.
            if (this.fetchTask != null && this.fetchTask.getStatus().equals(AsyncTask.Status.RUNNING))
            {
                this.fetchTask.cancel(true);
                this.fetchTask = null;
            }

            if (this.autoRotateEnabled && this.orientationListener != null)
                this.orientationListener.disable();
        }

        /**
         * Starts a new task unless one is already running; an AsyncTask executes only once, so a
         * finished task is replaced rather than run again.
         */
        private synchronized void startFetch()
        {
            if (this.fetchTask == null || !this.fetchTask.getStatus().equals(AsyncTask.Status.RUNNING))
            {
                this.fetchTask = new SleepLandscapeActivity.FetchTask();
                this.fetchTask.execute();
            }
        }

        /**
         * Fetches sessions off the UI thread into its own list and its own copy of the index, and
         * publishes them only on success in onPostExecute; a failed fetch therefore leaves the
         * shown data untouched, and a cancelled one never reaches onPostExecute.
         */
        private class FetchTask extends AsyncTask<Void, Void, Boolean>
        {
            private SleepLandscapeActivity activity = SleepLandscapeActivity.this;
            private ArrayList<WebActivityContent.SleepActivity> sleepActivities;
            /**
             * Copied when the task is constructed, so the fetch can shift the index without
             * changing the activity's value in the middle of the fetch.
             */
            private int selectedIndex = activity.selectedIndex;

            @Override
            protected void onPreExecute() { LoadingUtil.showLoading(this.activity.loadingLayout); }

            @Override
            protected Boolean doInBackground(Void... unused)
            {
                return fetchSleepData();
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                if(success)
                {
                    LoadingUtil.hideLoading(this.activity.loadingLayout);
                    // List and index are swapped together while holding the activity's lock, which
                    // showSelectedSleep and startFetch also take, so a redraw never pairs a new
                    // list with an old index.
                    synchronized (this.activity) {
                        this.activity.sleepActivities = this.sleepActivities;
                        this.activity.selectedIndex = this.selectedIndex;
                    }
                    showSelectedSleep();
                }
                else {
                    this.activity.showState(4);
                }
            }

            private Boolean fetchSleepData()
            {
                boolean success = false;

                try
                {
                    final WebController.Listener listener = new WebController.Listener() {};

                    WebController.Caller caller = this.activity.callerProvider.get();

                    // Each fetch gets a fresh caller from the provider, with flags set to 0 and a
                    // listener that overrides nothing.
                    caller.setFlags(0);
                    caller.setListener(listener);

                    // If the first day returns an empty list, the get calls below throw; the catch
                    // turns that into a failed fetch.
                    this.sleepActivities = caller.getSleepActivities(new Date(activity.selectedDay));

                    // see if we need to also load the following day's sleep
                    if (DateUtil.isInMorningWindow(sleepActivities.get(sleepActivities.size() - 1).end_time.timestamp,
                            sleepActivities.get(sleepActivities.size() - 1).end_time.time_zone.name))
                    {
                        // The next day's sessions are appended at the end, and the selected index
                        // is not adjusted for them.
                        ArrayList<WebActivityContent.SleepActivity> after = caller.getSleepActivities(new DateTime(activity.selectedDay).plusDays(1).toDate());
                        this.sleepActivities.addAll(after);
                    }

                    // see if we need to also load the previous day's sleep
                    if (DateUtil.isInMorningWindow(sleepActivities.get(0).start_time.timestamp,
                            sleepActivities.get(0).start_time.time_zone.name))
                    {
                        // The check above still reads the first day's first session, because the
                        // next-day addAll only appended to the end of the list.
                        ArrayList<WebActivityContent.SleepActivity> before = caller.getSleepActivities(new DateTime(activity.selectedDay).minusDays(1).toDate());
                        this.sleepActivities.addAll(before);

                        // the previous day's activities sort before the selected one, so shift the
                        // selected index by their count
                        this.selectedIndex += before.size();
                    }

                    // The start order set here is what the later and earlier walks rely on when
                    // they compare neighbouring entries.
                    Collections.sort(sleepActivities, new SleepActivityStartComparator());

                    success = true;
                }
                catch(Exception e)
                {
                    // The exception is logged and swallowed, so onPostExecute receives false.
                    Log.error("SleepLandscapeActivity", "Failed to fetch data " + e);
                }

                return success;
            }
        }

        //collect the sleep activities that closely follow or precede the selected activity.  We want to
        //display a "Nearby" button if there are sleep sessions immediately before or after the selected one.
        private void appendLaterSessions(int currentIndex, ArrayList<WebActivityContent.SleepActivity> sleepActivities)
        {
            // Always adds the starting session, then moves forward while the next session starts
            // within DateUtil.isWithinOneHour of the current one's end. For example, starting at
            // index 2 of 5 it adds 2, adds 3 if 2 and 3 link, and can reach index 4 at most. Each
            // link found makes the nearby button visible.
            do
            {
                forwardActivities.add(sleepActivities.get(currentIndex));

                if (currentIndex + 1 < sleepActivities.size() &&
                    DateUtil.isWithinOneHour(sleepActivities.get(currentIndex).end_time.timestamp,
                            sleepActivities.get(currentIndex + 1).start_time.timestamp))
                {
                    this.nearbySleepButton.setVisibility(View.VISIBLE);
                    currentIndex++;
                }
                else break;
            } while(true);
        }

        /**
         * Works like the forward walk, but in reverse: it adds the starting session and steps to
         * index−1 while that session's end and the current session's start are within an hour,
         * stopping at index 0.
         */
        private void prependEarlierSessions(int currentIndex, ArrayList<WebActivityContent.SleepActivity> sleepActivities)
        {
            do
            {
                backwardActivities.add(sleepActivities.get(currentIndex));

                if (currentIndex - 1 >= 0 &&
                        DateUtil.isWithinOneHour(sleepActivities.get(currentIndex - 1).end_time.timestamp,
                                sleepActivities.get(currentIndex).start_time.timestamp))

                {
                    this.nearbySleepButton.setVisibility(View.VISIBLE);
                    currentIndex--;
                }
                else break;
            } while(true);
        }

        //Setup an event listener to return to portrait mode when the user is no longer using landscape mode.
        private void enableRotationListener()
        {
            final SleepLandscapeActivity me = this;

            // The listener is only created here; onResume and onPause enable and disable it
            // depending on the auto-rotate setting.
            this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
            {
                @Override
                public void onOrientationChanged(int orientation)
                {
                    // ignore unknown or zero orientation readings
                    if(orientation > 0)
                    {
                        //if the user has made the device landscape, it is ok to be able to return to portrait view
                        if(orientation > 70 && orientation < 110 || orientation > 250 && orientation < 290)
                        {
                            // Landscape is taken as strictly between 70 and 110 or between 250 and
                            // 290 degrees, which is 90 or 270 with a 20-degree margin.
                            me.landscapeReached = true;
                        }

                        //if the user has rotated to portrait mode and we are in landscape mode, return to portrait mode
                        if(me.landscapeReached && (orientation > 340 || orientation < 20
                                || orientation > 170 && orientation < 190))
                        {
                            // Portrait means above 340, below 20, or between 170 and 190. For
                            // example, a reading of 10 after a reading of 90 finishes the
                            // activity, and the listener is then disabled so no further readings
                            // arrive.
                            me.finish();
                            me.orientationListener.disable();
                        }
                    }
                }
            };
        }

        /**
         * Needs a non-empty list and an index below its size; otherwise it draws nothing. It
         * rebuilds both neighbour lists, resets the button to its "show nearby" state, and draws
         * only the selected session.
         */
        private synchronized void showSelectedSleep()
        {
            if(sleepActivities != null && sleepActivities.size() > 0 && selectedIndex < sleepActivities.size())
            {
                WebActivityContent.SleepActivity activity = sleepActivities.get(selectedIndex);

                this.forwardActivities = new ArrayList<WebActivityContent.SleepActivity>();
                this.backwardActivities = new ArrayList<WebActivityContent.SleepActivity>();

                this.appendLaterSessions(this.selectedIndex, sleepActivities);
                this.prependEarlierSessions(this.selectedIndex, sleepActivities);

                // Both walks add the selected session first; removing it from the backward list
                // means the merged list in the click handler holds it exactly once.
                this.backwardActivities.remove(0);

                nearbySleepButton.setText(resources.getString(R.string.sleep_show_nearby));
                nearbySleepButton.setBackgroundColor(resources.getColor(R.color.show_nearby_sleep_button_background));

                sleepChart.setNightSleep(new Date(selectedDay), activity.start_time.timestamp,
                        activity.end_time.timestamp,
                        activity.stages, activity.events, DateUtil.formatDuration(activity.activityDurationMinutes()),
                        activity.start_time.time_zone.name);

                sleepScrubber.layoutStages(activity.start_time.timestamp, activity.end_time.timestamp, activity.stages, activity.start_time.time_zone.name);
            }
        }
}
