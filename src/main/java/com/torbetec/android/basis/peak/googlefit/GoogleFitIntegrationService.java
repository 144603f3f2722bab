/*
 * Copies health data from the web service into Google Fit on the IntentService worker thread,
 * handling two intent actions. An integration request reads recent weight from Google Fit, uploads
 * step, heart-rate and calorie chart samples, then inserts walk, run, bike and sleep sessions, and
 * it moves the persisted sync timestamps forward only on scheduled runs, never on on-demand ones.
 * A distance request sums the distance of one session and answers through a ResultReceiver. The
 * Google API client and the four data sources built in onCreate are shared by every handler, and
 * ensureConnected must return SUCCESS before any Fitness call is made. Progress goes out on the
 * Otto bus as StartEvent and EndEvent pairs, plus one SessionAddedEvent for each inserted session.
 */
package com.torbetec.android.basis.peak.googlefit;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;
import com.google.common.base.MoreObjects;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.data.api.v1.BodystatesActivitiesResponse;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.http.auth.AuthenticationException;

public class GoogleFitIntegrationService extends IntentService {
    private static final String LOG_TAG = GoogleFitIntegrationService.class.getSimpleName();

    /**
     * Built in onCreate and disconnected in onDestroy; every Fitness call below goes through it
     * after ensureConnected.
     */
    private GoogleApiClient googleApiClient = null;
    /**
     * All four sources describe the same watch and are built in onCreate. The steps, heart-rate
     * and calories sources feed insertMetric, and sleepSource holds sleep stages in
     * syncActivities.
     */
    private DataSource stepsSource;
    private DataSource heartRateSource;
    private DataSource caloriesSource;
    private DataSource sleepSource;

    // dependencies
    @Inject Bus bus;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public GoogleFitIntegrationService() {
        super("Google Fit Integration Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection is skipped when bus is already set, as it is after the inject adapter's get().
        // Otherwise the application, which must implement ObjectGraphProvider, fills the field.
        if (bus == null) {
            ((ObjectGraphProvider)getApplication()).getObjectGraph().inject(this);
        }

        // No listeners are registered, because ensureConnected connects synchronously with
        // blockingConnect.
        googleApiClient = GoogleFitUtil.buildClient(this /*context*/, null /*connectionCallbackListener*/, null /*connectionFailedListener*/);

        // DataSource definition
        String watchName = WatchManager.getWatchName();
        // A null watch name becomes an empty string for the Device.
        String fitWatchName = (watchName != null ? watchName : "");
        // always 0
        int dataSourceType = 0;
        stepsSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDevice(new Device(getString(R.string.watch_manufacturer), getString(R.string.watch_model), fitWatchName, Device.TYPE_WATCH))
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(dataSourceType).build();

        heartRateSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDevice(new Device(getString(R.string.watch_manufacturer), getString(R.string.watch_model), fitWatchName, Device.TYPE_WATCH))
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setType(dataSourceType).build();

        caloriesSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDevice(new Device(getString(R.string.watch_manufacturer), getString(R.string.watch_model), fitWatchName, Device.TYPE_WATCH))
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setType(dataSourceType).build();

        sleepSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDevice(new Device(getString(R.string.watch_manufacturer), getString(R.string.watch_model), fitWatchName, Device.TYPE_WATCH))
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setType(dataSourceType).build();
    }

    @Override
    public void onDestroy() {
        // Only a connected client is disconnected; a client that is still connecting is left
        // alone.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning before the try also skips the completeWakefulIntent call in the finally.
        if (intent == null) {
            return;
        }

        try {
            String action = intent.getAction();
            if ("GOOGLE_FIT_INTEGRATION".equals(action)) {
                // Without a successful connection the whole sync is skipped, and ensureConnected
                // may already have turned Google Fit off.
                if (ensureConnected() == ConnectionResult.SUCCESS) {
                    long startTime;
                    long endTime;

                    // onDemand, userRequested takes priority
                    if (intent.getLongExtra("GOOGLE_FIT_INTEGRATION_START_TIME", 0) != 0) {
                        startTime = intent.getLongExtra("GOOGLE_FIT_INTEGRATION_START_TIME", 0);
                        endTime = intent.getLongExtra("GOOGLE_FIT_INTEGRATION_END_TIME", 0);
                    } else {
                        // regular case
                        startTime = Global.INSTANCE.persistent.getGoogleFitLastSyncTimestamp();
                        // Scheduled runs resume from the stored timestamp and stop at the max-time
                        // extra, or at the current time when that extra is absent.
                        endTime = intent.getLongExtra("GOOGLE_FIT_INTEGRATION_MAX_TIME", System.currentTimeMillis());
                    }

                    new StringBuilder("startTime: ").append(new Date(startTime));
                    new StringBuilder("endTime: ").append(new Date(endTime));

                    // weight
                    try {
                        // syncWeight runs first. If it throws GoogleFitException, the chart upload
                        // is skipped for this run too, because both calls sit in the same try.
                        syncWeight(startTime, endTime);
                        long newStartTime = syncChartData(startTime, endTime);
                        // -1 means the chart upload failed or found no data, so the stored
                        // timestamp stays put and the same range is tried again on the next
                        // scheduled run.
                        if (newStartTime != -1 &&
                                intent.getLongExtra("GOOGLE_FIT_INTEGRATION_START_TIME", 0) == 0) { // only change startTime for regular case
                            new StringBuilder("newStartTime: ").append(new Date(newStartTime));
                            Global.INSTANCE.persistent.setGoogleFitLastSyncTimestamp(newStartTime);
                        }
                    } catch (GoogleFitException e) {
                        Log.error(LOG_TAG, null, e);
                    }

                    // activities
                    syncActivities(intent);
                }
            } else if ("GOOGLE_FIT_DISTANCE".equals(action)) {
                if (ensureConnected() == ConnectionResult.SUCCESS) {
                    handleDistanceRequest(intent);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.error(LOG_TAG, null, e);
        } finally {
            // Runs for every non-null intent, so the wake lock held for a WakefulBroadcastReceiver
            // start is released even after an exception.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Returns ConnectionResult.SUCCESS when the client is connected or still connecting, without
     * waiting for it. Otherwise it blocks in blockingConnect and returns that result's error code.
     * Callers only compare the result with SUCCESS.
     */
    private int ensureConnected() {
        int errorCode = ConnectionResult.SUCCESS;

        if (!googleApiClient.isConnected()) {
            if (!googleApiClient.isConnecting()) {
                // try to connect and check status
                ConnectionResult result = googleApiClient.blockingConnect();
                if (!result.isSuccess()) {
                    Log.warn(LOG_TAG, result.toString());

                    errorCode = result.getErrorCode();
                    // The first group of codes turns the Google Fit setting off. The second group
                    // leaves the setting as it is. Any other code is reported to Crashlytics and
                    // logged. In every failure case the code is returned and the caller skips its
                    // work.
                    switch (errorCode) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                        case 17:
                            Global.INSTANCE.persistent.setGoogleFitEnabled(false);
                            break;
                        case 7:
                        case 8:
                        case 14:
                        case 15:
                        case 16:
                            break;
                        default:
                            String errorMessage = "Unknown Google API connection result error code: " + errorCode;
                            Crashlytics.logException(new IllegalArgumentException(errorMessage));
                            Log.warn(LOG_TAG, errorMessage);
                            break;
                    }
                }
            }
        }

        return errorCode;
    }

    /**
     * Replies with result code -1 and no data when the activity id is missing or the read fails,
     * and with 1 and a bundle otherwise. The receiver extra must be present, since it is used
     * unchecked.
     */
    private void handleDistanceRequest(Intent intent) {
        long startTime = intent.getLongExtra("GOOGLE_FIT_DISTANCE_START_TIME", 0);
        long endTime = intent.getLongExtra("GOOGLE_FIT_DISTANCE_END_TIME", 0);
        String activityId = intent.getStringExtra("GOOGLE_FIT_DISTANCE_ACTIVITY_ID");

        ResultReceiver resultReceiver = intent.getParcelableExtra("GOOGLE_FIT_DISTANCE_RESULT_RECEIVER");
        if (activityId == null) {
            resultReceiver.send(-1, null);
        } else {
            // Reads only the distance deltas of the session with this id inside the time range.
            SessionReadRequest sessionReadRequest = new SessionReadRequest.Builder()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setSessionId(activityId)
                    .read(DataType.TYPE_DISTANCE_DELTA)
                    .build();

            PendingResult<SessionReadResult> pendingResult = Fitness.SessionsApi.readSession(googleApiClient, sessionReadRequest);
            // Blocks the worker thread for at most one minute.
            SessionReadResult sessionReadResult = pendingResult.await(1, TimeUnit.MINUTES);
            if (sessionReadResult.getStatus().isSuccess()) {
                boolean dataFound = false;
                float distance = 0f;
                // Sums the distance field of every point across all matching sessions. dataFound
                // tells "no data" apart from a real total of 0; for example, two points of 1200.5
                // and 800 give 2000.5 with dataFound true.
                for (Session session : sessionReadResult.getSessions()) {
                    // Process the data sets for this session
                    List<DataSet> dataSets = sessionReadResult.getDataSet(session);
                    for (DataSet dataSet : dataSets) {
                        for (DataPoint dp : dataSet.getDataPoints()) {
                            distance += dp.getValue(Field.FIELD_DISTANCE).asFloat();
                            dataFound = true;
                        }
                    }
                }
                Bundle data = new Bundle();
                data.putBoolean("GOOGLE_FIT_DISTANCE_DATA_FOUND", dataFound);
                data.putFloat("GOOGLE_FIT_DISTANCE_RESULT", distance);
                resultReceiver.send(1, data);
            } else {
                resultReceiver.send(-1, null);
                new StringBuilder("distance status:").append(sessionReadResult.getStatus().getStatusMessage());
            }
        }
    }

    /**
     * Reads weight summaries in one-hour buckets over the range and keeps the average from the
     * point with the latest end time. That value goes to GoogleFitUtil.updateWeight only when it
     * differs from the stored weight.
     */
    private void syncWeight(long startTime, long endTime) throws GoogleFitException {
        DataReadResult readResult;
        // An IllegalStateException from building or reading the request is rethrown unchecked. It
        // therefore bypasses the GoogleFitException handler in onHandleIntent and reaches the
        // outer catch, which also skips the activity sync.
        try {
            DataReadRequest weightReadRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_WEIGHT, DataType.AGGREGATE_WEIGHT_SUMMARY)
                    .bucketByTime(1, TimeUnit.HOURS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();

            PendingResult<DataReadResult> pendingWeightReadResult = Fitness.HistoryApi.readData(googleApiClient, weightReadRequest);
            readResult = pendingWeightReadResult.await(1, TimeUnit.MINUTES);
        } catch (IllegalStateException e) {
            // rethrow with the connection state and time range
            String errorMessage = "mGoogleApiClient.isConnected()=" + googleApiClient.isConnected()
                    + ", startTime =" + startTime
                    + ", endTime=" + endTime;
            throw new IllegalStateException(errorMessage, e);
        }

        // A failed read becomes a GoogleFitException that carries the Status.
        if (!readResult.getStatus().isSuccess()) {
            throw new GoogleFitException(readResult.getStatus());
        }

        // -1 marks that no weight was found; it stays -1 when no point has an average value.
        float lastWeight = -1;
        long latestDataPointEndTime = 0;
        if (readResult.getBuckets().size() > 0) {
            for (Bucket bucket : readResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    for (DataPoint dp : dataSet.getDataPoints()) {
                        // Points are compared by end time, so their order across buckets does not
                        // matter. A later point with no average still moves the end time forward
                        // without changing lastWeight.
                        if (dp.getEndTime(TimeUnit.MILLISECONDS) > latestDataPointEndTime) {
                            latestDataPointEndTime = dp.getEndTime(TimeUnit.MILLISECONDS);
                            // weight
                            Value weightValue = dp.getValue(Field.FIELD_AVERAGE);
                            if (weightValue != null) {
                                lastWeight = weightValue.asFloat();
                            }
                        }
                    }
                }
            }
        }
        new StringBuilder("lastWeight: ").append(lastWeight);

        // only update if it is not the same as old
        if (lastWeight != -1 && lastWeight != Global.INSTANCE.persistent.getGoogleFitWeight()) {
            GoogleFitUtil.updateWeight(lastWeight, bus);
        }
    }

    /**
     * Uploads one metric's series, where value i covers the seconds from start + i*interval to
     * start + (i+1)*interval; for example, start 1000, interval 60 and i 2 give 1120 to 1180. Null
     * and zero values are skipped but still advance i, so indexes stay aligned with time slots.
     * Returns the larger of dataPointIndex and the highest index written, so the index carries
     * across metrics. A null metric returns dataPointIndex unchanged.
     */
    private int insertMetric(DataSource dataSource, WebChartData.AllMetrics.Metric metric, long startTimeInSec, int interval, int dataPointIndex, Field field, Class type) throws GoogleFitException {

        if (metric != null) {
            DataSet dataSet = DataSet.create(dataSource);
            int i = 0;
            for (Float value : metric.values) {
                // Zero samples are not uploaded, so empty slots cost no data points.
                if (value != null && value != 0f) {
                    DataPoint dataPoint = dataSet.createDataPoint().setTimeInterval(i * interval + startTimeInSec, (i+1) * interval + startTimeInSec, TimeUnit.SECONDS);
                    // type picks the setter that matches the field. Any class other than Integer
                    // or Float aborts the upload, and batches already inserted stay in place.
                    if (type == Integer.class) {
                        dataPoint.getValue(field).setInt(value.intValue());
                    } else if (type == Float.class) {
                        dataPoint.getValue(field).setFloat(value.floatValue());
                    } else {
                        IllegalArgumentException e = new IllegalArgumentException("Unsupported data type: " + type.getName());
                        Crashlytics.logException(e);
                        throw new GoogleFitException(e);
                    }

                    dataSet.add(dataPoint);

                    // insert every 1440 data points
                    if (dataSet.getDataPoints().size() % 1440 == 0) {
                        Status status = Fitness.HistoryApi.insertData(googleApiClient, dataSet).await(1, TimeUnit.MINUTES);
                        if (!status.isSuccess()) {
                            throw new GoogleFitException(status);
                        }
                        dataSet = DataSet.create(dataSource);
                    }

                    if (i > dataPointIndex) {
                        dataPointIndex = i;
                    }
                }
                i++;
            }

            // insert the remaining data points
            if (dataSet.getDataPoints().size() > 0) {
                Status status = Fitness.HistoryApi.insertData(googleApiClient, dataSet).await(1, TimeUnit.MINUTES);
                if (!status.isSuccess()) {
                    throw new GoogleFitException(status);
                }
            }
        }
        return dataPointIndex;
    }

    /**
     * Fetches chart data for the range in seconds, uploads steps, heart rate and calories in that
     * order, and returns the new sync start in milliseconds. It returns -1 when there was no data
     * or any step failed. Each branch of the try posts one EndEvent after the StartEvent.
     */
    private long syncChartData(long startTime, long endTime) {
        long newStartTimeInMs = -1;
        StartEvent startEvent = new StartEvent();
        // data type 1: chart data
        startEvent.dataType = 1;
        startEvent.startTime = startTime;
        startEvent.endTime = endTime;
        bus.post(startEvent);

        // Milliseconds are truncated to whole seconds, because the chart request and the data
        // point times use seconds.
        long startInSec = TimeUnit.MILLISECONDS.toSeconds(startTime);
        long endInSec = TimeUnit.MILLISECONDS.toSeconds(endTime);

        EndEvent endEvent = new EndEvent();
        endEvent.dataType = 1;
        endEvent.success = false;

        WebController.Caller caller = Global.INSTANCE.web.newCaller();
        try {
            WebChartData chartData = caller.getChartData(startInSec, endInSec);
            if (chartData != null && chartData.metrics != null) {
                // dataPointIndex starts at 0 and passes through all three calls, ending as the
                // highest non-empty slot in any metric. If a later metric fails, the earlier ones
                // stay inserted but -1 is returned.
                int dataPointIndex = insertMetric(stepsSource, chartData.metrics.steps, startInSec, chartData.interval, 0, Field.FIELD_STEPS, Integer.class);
                dataPointIndex = insertMetric(heartRateSource, chartData.metrics.heartrate, startInSec, chartData.interval, dataPointIndex, Field.FIELD_BPM, Float.class);
                dataPointIndex = insertMetric(caloriesSource, chartData.metrics.calories, startInSec, chartData.interval, dataPointIndex, Field.FIELD_CALORIES, Float.class);

                endEvent.success = true;
                bus.post(endEvent);

                // newStartTime is the last DataPoint time plus the chart interval
                newStartTimeInMs = TimeUnit.SECONDS.toMillis(startInSec + (dataPointIndex + 1) * chartData.interval);
            } else {
                endEvent.message = "No chart data or no metric";
                bus.post(endEvent);
            }
        } catch (IOException | AuthenticationException | GoogleFitException e) {
            Log.error(LOG_TAG, null, e);
            endEvent.message = e.toString();
            endEvent.throwable = e;
            bus.post(endEvent);
        } catch (RuntimeException e) {
            // Unexpected runtime errors are also reported to Crashlytics, then end the sync the
            // same way, returning -1.
            Crashlytics.logException(e);
            Log.error(LOG_TAG, null, e);
            endEvent.success = false;
            endEvent.message = e.toString();
            endEvent.throwable = e;
            bus.post(endEvent);
        }

        return newStartTimeInMs;
    }

    /**
     * Fetches walk, run, bike and sleep activities since the last activity end and inserts each as
     * a Google Fit session, with its stages for sleep. On scheduled runs it then stores the latest
     * end time plus one minute. The finally posts the EndEvent on every path after the StartEvent,
     * including the early return.
     */
    private void syncActivities(Intent intent) {
        // A nonzero extra marks an on-demand run, which reads from that time and leaves the stored
        // timestamp alone.
        long startTime = intent.getLongExtra("GOOGLE_FIT_INTEGRATION_LAST_ACTIVITY_END_TIME", 0);
        if (startTime == 0) {
            startTime = Global.INSTANCE.persistent.getGoogleFitLastActivityEndTimestamp();
        }
        new StringBuilder("lastActivityEndTime: ").append(new Date(startTime));
        long endTime = DateUtil.truncateToSecond(System.currentTimeMillis());
        new StringBuilder("now: ").append(new Date(endTime));

        StartEvent startEvent = new StartEvent();
        // data type 2: activities
        startEvent.dataType = 2;
        startEvent.startTime = startTime;
        startEvent.endTime = endTime;
        bus.post(startEvent);

        EndEvent endEvent = new EndEvent();
        endEvent.dataType = 2;
        endEvent.success = false;

        WebController.Caller caller = Global.INSTANCE.web.newCaller();

        try {
            BodystatesActivitiesResponse bodystatesActivitiesResponse = caller.getBodystatesActivities(startTime, endTime, new String[]{"walk", "run", "bike", "sleep"});

            // An empty result counts as success, and the finally still posts the EndEvent.
            if (bodystatesActivitiesResponse.bodystates_activities.size() == 0) {
                endEvent.success = true;
                return;
            }

            int numOfActivities = 0;
            long newLastActivityEndTime = 0;
            for (BodystatesActivitiesResponse.BodystateActivity bodystatesActivity : bodystatesActivitiesResponse.bodystates_activities) {
                // Activities that end before they start are reported and skipped before they can
                // move newLastActivityEndTime.
                if (bodystatesActivity.start_time.getTime() > bodystatesActivity.end_time.getTime()) {
                    Crashlytics.logException(new IllegalArgumentException(bodystatesActivity.toString()));
                    continue;
                }

                // Tracks the latest end time among valid activities; it is stored only after every
                // insert has succeeded.
                if (bodystatesActivity.end_time.getTime() > newLastActivityEndTime) {
                    newLastActivityEndTime = bodystatesActivity.end_time.getTime();
                }

                // map activity type
                String type = null;
                DataSet sessionDataSet = null; // sleep stage data
                // Unknown activity types are still inserted, as OTHER, after being reported.
                switch (bodystatesActivity.type) {
                    case "walk":
                        type = FitnessActivities.WALKING;
                        break;
                    case "run":
                        type = FitnessActivities.RUNNING;
                        break;
                    case "bike":
                        type = FitnessActivities.BIKING;
                        break;
                    case "sleep":
                        type = FitnessActivities.SLEEP;
                        // add sleep stages
                        if (bodystatesActivity.substates != null && bodystatesActivity.substates.size() != 0) {
                            sessionDataSet = DataSet.create(sleepSource);
                            for (BodystatesActivitiesResponse.Substate substate : bodystatesActivity.substates) {
                                // Inverted substates are reported and skipped, and the remaining
                                // stages are kept.
                                if (substate.start_time.getTime() > substate.end_time.getTime()) {
                                    Crashlytics.logException(new IllegalArgumentException(substate + " " +bodystatesActivity));
                                    continue;
                                }

                                // substates type mapping
                                String sleepStage = null;
                                // The point is made before the stage is known and gets its
                                // activity value after the switch. Times here are in milliseconds,
                                // unlike the chart data.
                                DataPoint dataPoint = sessionDataSet.createDataPoint().setTimeInterval(substate.start_time.getTime(), substate.end_time.getTime(), TimeUnit.MILLISECONDS);
                                switch (substate.type) {
                                    case "deep":
                                        sleepStage = FitnessActivities.SLEEP_DEEP;
                                        break;
                                    case "light":
                                        sleepStage = FitnessActivities.SLEEP_LIGHT;
                                        break;
                                    case "rem":
                                        sleepStage = FitnessActivities.SLEEP_REM;
                                        break;
                                    case "unknown":
                                    case "interruption":
                                    default:
                                        String errorMessage = "Unsupported sleep stage: stage=" + substate.type + ", " + bodystatesActivity;
                                        // unknown and interruption map to UNKNOWN without a
                                        // report; any other stage is reported and stored as OTHER.
                                        if ("unknown".equals(substate.type) || "interruption".equals(substate.type)) { // known types
                                            sleepStage = FitnessActivities.UNKNOWN;
                                        } else {
                                            Crashlytics.logException(new IllegalArgumentException(errorMessage));
                                            Log.warn(LOG_TAG, errorMessage);
                                            sleepStage = FitnessActivities.OTHER;
                                        }
                                        break;
                                }
                                dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity(sleepStage);
                                sessionDataSet.add(dataPoint);
                            }
                        }
                        break;
                    default:
                        type = FitnessActivities.OTHER;
                        String errorMessage = "Unsupported activity type: type=" + bodystatesActivity.type + ", " + bodystatesActivity;
                        Crashlytics.logException(new IllegalArgumentException(errorMessage));
                        Log.warn(LOG_TAG, errorMessage);
                        break;
                }

                // getId() becomes the session identifier; start and end are passed in
                // milliseconds.
                Session session = new Session.Builder()
                        .setActivity(type)
                        .setIdentifier(bodystatesActivity.getId())
                        .setStartTime(bodystatesActivity.start_time.getTime(), TimeUnit.MILLISECONDS)
                        .setEndTime(bodystatesActivity.end_time.getTime(), TimeUnit.MILLISECONDS)
                        .build();

                SessionInsertRequest.Builder sessionInsertRequestBuilder = new SessionInsertRequest.Builder().setSession(session);
                if (sessionDataSet != null) {
                    sessionInsertRequestBuilder.addDataSet(sessionDataSet);
                }
                SessionInsertRequest request = sessionInsertRequestBuilder.build();

                PendingResult<Status> sessionPendingResult = Fitness.SessionsApi.insertSession(googleApiClient, request);
                Status sessionStatus = sessionPendingResult.await(1, TimeUnit.MINUTES);

                // A failed insert ends the loop. Sessions already inserted stay, and the timestamp
                // is not moved forward, so the next scheduled run asks for those activities again.
                if (!sessionStatus.isSuccess()) {
                    throw new GoogleFitException(sessionStatus);
                }
                new StringBuilder("Session added: ").append(session);

                // One event is posted for each session that was inserted.
                SessionAddedEvent sessionAddedEvent = new SessionAddedEvent();
                sessionAddedEvent.session = session;
                bus.post(sessionAddedEvent);

                numOfActivities += 1;
            }
            new StringBuilder("Number of activities added: ").append(numOfActivities);

            // regular case
            if (newLastActivityEndTime != 0 && intent.getLongExtra("GOOGLE_FIT_INTEGRATION_LAST_ACTIVITY_END_TIME", 0) == 0) {
                // move one minute past the end of the last activity
                newLastActivityEndTime = newLastActivityEndTime + TimeUnit.MINUTES.toMillis(1);
                new StringBuilder("newLastActivityEndTime: ").append(new Date(newLastActivityEndTime));
                // For example, a last end of 3600000 ms is stored as 3660000 ms, so the next run
                // starts after that activity.
                Global.INSTANCE.persistent.setGoogleFitLastActivityEndTimestamp(newLastActivityEndTime);
            }

            endEvent.success = true;
        } catch (IOException | AuthenticationException | GoogleFitException e) {
            // Only these exceptions are caught here. A RuntimeException leaves the method after
            // the finally posts the failed EndEvent, and then reaches the catch in onHandleIntent.
            Log.error(LOG_TAG, null, e);
            endEvent.message = e.toString();
            endEvent.throwable = e;
        } finally {
            bus.post(endEvent);
        }
    }

    /**
     * Posted before a sync with its type and its requested range in milliseconds.
     */
    public static class StartEvent {
        public int dataType;
        public long startTime;
        public long endTime;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("dataType", dataType)
                    .add("startTime", startTime)
                    .add("endTime", endTime)
                    .toString();
        }
    }

    /**
     * Posted once after each sync with the same dataType. On an exception, message holds its text
     * and throwable the exception itself; the no-data chart case sets only message.
     */
    public static class EndEvent {
        public int dataType;
        public boolean success;
        public String message;
        public Throwable throwable;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("dataType", dataType)
                    .add("success", success)
                    .add("message", message)
                    .add("throwable", throwable)
                    .toString();
        }
    }

    public static class WeightUpdatedEvent {
        public float weight;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("weight", weight)
                    .toString();
        }
    }

    /**
     * Posted once for each session that Google Fit accepted.
     */
    public static class SessionAddedEvent {
        public Session session;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("session", session)
                    .toString();
        }
    }
}
