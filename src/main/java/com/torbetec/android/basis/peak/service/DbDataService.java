/*
 * Works as a read-through cache over local database tables for sleep records, exercise records,
 * activity-feed days and minute-by-minute chart metrics. Each read first queries the DbInstance
 * tables on the calling thread. Sleep, feed-day and chart reads return what is already stored. On
 * a miss, and for every exercise request, the call goes to the injected ActivityService or
 * ChartDataService, and the result comes back through a handler or an intercepting promise that
 * writes it to the tables. Chart metrics are written on the private single-worker executor. Sleep,
 * exercise and feed-day rows are written on whichever thread completes the callback or promise.
 * Storing a feed day also starts detached sleep and exercise fetches on the caller's
 * callbackExecutor.
 */
package com.torbetec.android.basis.peak.service;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.tables.ActivityTableOps;
import com.torbetec.android.basis.peak.data.db.tables.DayTableOps;
import com.torbetec.android.basis.peak.data.db.tables.MetricTableOps;
import com.torbetec.android.basis.peak.data.db.tables.SleepTableOps;
import com.torbetec.android.basis.peak.data.ui.ActivityExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedSleep;
import com.torbetec.android.basis.peak.data.ui.ActivitySleep;
import com.torbetec.android.basis.peak.data.ui.ChartableActivityFeedItem;
import com.torbetec.android.basis.peak.data.ui.ExerciseType;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.web.data.WebChartData;
import com.torbetec.android.core.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serves activity and chart data from the local database, falling back to the supplied
 * services on a cache miss and storing what they return.
 */
public class DbDataService implements ActivityService, ChartDataService {

    /**
     * Tag for the Log and Crashlytics messages produced by the detached sleep and exercise fetches
     * in storeFeedItems.
     */
    final static String logTag = DbDataService.class.getSimpleName();
    /**
     * Only initDbIfNeeded reads or sets this flag, so the static sync helpers open the database
     * once even when no instance has been built; the constructor calls DbInstance.init directly.
     */
    private static boolean initialized = false;
    /**
     * Shared by every instance's executor, so worker threads are named from the class name plus a
     * counter, e.g. DbDataService-0, DbDataService-1.
     */
    private static ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder()
            .setNameFormat(DbDataService.class.getSimpleName() + "-%d");
    /**
     * Parses the yyyy-MM-dd day strings of sleep and exercise records in the device's default time
     * zone; SimpleDateFormat keeps mutable parse state, which is why parseTimestamp locks on this
     * shared instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Caller-supplied executor that runs cache-hit handlers in the async methods and the blocking
     * detached fetches started by storeFeedItems.
     */
    private ExecutorService callbackExecutor;
    /**
     * Source for sleep, exercise and feed-day data whenever the tables cannot answer.
     */
    private ActivityService activityService;
    /**
     * Source for chart data whenever readChartData finds fewer stored minutes than the requested
     * range needs.
     */
    private ChartDataService chartDataService;
    /**
     * Unbounded queue behind executor. ThreadPoolExecutor only starts threads beyond its core size
     * when the queue refuses a task, and this queue never refuses, so queued chart writes run on
     * one thread in submission order.
     */
    private BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    /**
     * Worker for chart-metric inserts only, so large sample loops stay off the callback and caller
     * threads.
     */
    ExecutorService executor;

    /**
     * @param cbExecutor execution context to which handler callbacks should be posted
     * @param ds ActivityService used as cache miss backup
     * @param cds ChartDataService used as cache miss backup
     */
    public DbDataService(ExecutorService cbExecutor, ActivityService ds, ChartDataService cds) {
        callbackExecutor = cbExecutor;
        // Core size 1, maximum 3, idle keep-alive 2 seconds; with workQueue unbounded, the single
        // core thread takes every queued write in turn.
        executor = new ThreadPoolExecutor(1, 3, 2, TimeUnit.SECONDS, workQueue,
                threadFactoryBuilder.build());
        // Global must already hold the application context when the service is built; DbInstance
        // is opened with it before any read can reach the tables.
        Context appCtx = Global.INSTANCE.appContext();
        activityService = ds;
        chartDataService = cds;
        DbInstance.init(appCtx);
    }

    /**
     * Lets the static helpers wasSynced and markSynced run without an instance by opening the
     * database on first use.
     */
    private static void initDbIfNeeded() {
        if (!initialized) {
            DbInstance.init(Global.INSTANCE.appContext());
            initialized = true;
        }
    }

    /**
     * Builds "tag : msg", using "?" for a null message.
     */
    private static void logInfo(String tag, String msg) {
        new StringBuilder().append(tag).append(" : ").append(msg == null ? "?" : msg);
    }

    /**
     * Builds "tag : msg", using "?" for a null tag or message, so callers may pass nulls without
     * throwing.
     */
    private static void logWarn(String tag, String msg) {
        new StringBuilder().append(tag == null ? "?" : tag).append(" : ").append(msg == null ? "?" : msg);
    }

    /**
     * Renders the range as "[d1 , d2]" from Date.toString, with "?" standing in for a missing end,
     * e.g. "[? , d2]" when d1 is null.
     */
    private static String formatDateRange(Date d1, Date d2) {
        return new StringBuilder("[")
                .append(d1 == null ? "?" : d1.toString())
                .append(" , ")
                .append(d2 == null ? "?" : d2.toString())
                .append("]")
                .toString();
    }

    /**
     * Renders a single date as "[d]", or "[?]" when d is null, for the feed-day log lines.
     */
    private static String formatDate(Date d) {
        return new StringBuilder("[")
                .append(d == null ? "?" : d.toString())
                .append("]")
                .toString();
    }

    /**
     * On a hit the handler runs on callbackExecutor; on a miss it runs on the delegate's callback
     * thread, after any sealed result has been written, so the row already exists when the handler
     * sees it.
     */
    @Override
    public final void getSleepAsync(final String activityId, final CompletionHandler<ActivitySleep, IOException> handler) {
        // Both the activity and sleep queries run synchronously on the calling thread before
        // anything is submitted.
        final ActivitySleep sleep = readSleep(activityId);
        if (sleep != null) {
            // The handler is invoked without a null check on this path, so callers that may hit
            // the cache must pass a non-null handler.
            callbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(sleep);
                }
            });
        } else {
            // The miss path hands the request to the backing service and writes its answer from
            // inside the completion callback.
            activityService.getSleepAsync(activityId, new CompletionHandler<ActivitySleep, IOException>() {
                @Override
                public final void onResult(ActivitySleep result) {
                    // Only sealed results are cached; an unsealed result still goes to the
                    // handler, but nothing is written, so the next request for the same id misses
                    // and fetches again.
                    if (result.sealed) {
                        // Falls back to the id carried by the result when the caller passed null,
                        // so every row below shares one non-null key as long as the result has
                        // one.
                        String sleepId = (activityId == null) ? result.id : activityId;
                        logWarn("storeActivitySleepData", "at " + sleepId + " (data: " + ActivitySleep.describe(result) + ")");
                        // Sleep records carry no steps or score, so 0 and 0F fill those slots; the
                        // day string goes through parseTimestamp, which stores 0 when it is
                        // missing or unparseable.
                        DbInstance.getActivityTable().insertActivity(sleepId, result.actualSeconds, result.calories,
                                result.avgHeartRate, 0, 0F, result.type, result.startTime, result.endTime,
                                result.startZoneName, result.endZoneName, parseTimestamp(result.date));
                        // The same sleepId is passed as both the first and the last argument of
                        // insertSleep.
                        DbInstance.getSleepTable().insertSleep(sleepId, result.deepMinutes, result.interruptionMinutes, result.lightMinutes, result.remMinutes,
                                result.unknownMinutes, result.tossAndTurn, result.deepPercent, result.lightPercent, result.remPercent,
                                result.unknownPercent, (float) result.quality, sleepId);
                        // Events and stages are keyed to sleepId; null entries are skipped, but
                        // getEvents and getStages themselves must return non-null lists.
                        for (final ActivitySleep.SleepEvent event : result.getEvents()) {
                            if (event != null) {
                                DbInstance.getEventTable().insertEvent(event.timestamp, event.timeZoneName, event.type, sleepId);
                            }
                        }
                        for (final ActivitySleep.SleepStage stage : result.getStages()) {
                            if (stage != null) {
                                DbInstance.getStageTable().insertStage(stage.startTime, stage.endTime, stage.type, sleepId,
                                        stage.startZoneName, stage.endZoneName);
                            }
                        }
                    }
                    // Runs after all inserts above have finished on this thread, so a handler that
                    // re-reads the tables finds the stored sleep.
                    if (handler != null) {
                        handler.onResult(result);
                    }
                }

                @Override
                public final void onError(IOException error) {
                    // Failures pass straight through to the handler and nothing is written.
                    if (handler != null) {
                        handler.onError(error);
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * A {@link Promise} for the delegated call facilitates a thread to persist the returned
     * {@link ActivitySleep} data.
     */
    @Override
    public final Promise<ActivitySleep> getSleep(String sleepId) {
        // The table lookup is synchronous; only a miss reaches the delegate.
        final ActivitySleep sleep = readSleep(sleepId);
        // A hit returns an already resolved promise; a miss returns the delegate's promise wrapped
        // so that completing it stores a sealed sleep.
        return (sleep != null) ? new ImmediateResultPromise<ActivitySleep>(sleep) :
                sleepPromise(sleepId, true);
    }

    /**
     * @param id id to request
     * @param doStore true iff the retrieved data should be stored to the db
     * @return the delegate's promise, wrapped so that fetched sleep data is stored to the db if doStore is true
     */
    private Promise<ActivitySleep> sleepPromise(String id, boolean doStore) {
        // With doStore false the delegate's promise is returned as is and nothing is written.
        Promise<ActivitySleep> p = null;
        if (doStore) {
            p = new InterceptingActivitySleepPromise(id, activityService.getSleep(id));
        } else {
            p = activityService.getSleep(id);
        }
        return p;
    }

    /**
     * {@inheritDoc}
     * <p>
     * A {@link Promise} for the delegated call facilitates a thread to persist all returned
     * {@link ActivityExercise} data if it is complete.
     */
    @Override
    public final Promise<ActivityExercise> getExercise(final String activityId) {
        // Exercise has no table lookup here, so every request goes to the delegate, and each
        // sealed result is written again under its id.
        return exercisePromise(activityId, true);
    }

    /**
     * @param id id to request
     * @param doStore true iff the retrieved data should be stored to the db
     * @return the delegate's promise, wrapped so that fetched exercise data is stored to the db if doStore is true
     */
    private Promise<ActivityExercise> exercisePromise(String id, boolean doStore) {
        Promise<ActivityExercise> p = null;
        if (doStore) {
            // The wrapper writes the exercise when its get or then completes, on the thread that
            // does so.
            p = new InterceptingActivityExercisePromise(id, activityService.getExercise(id));
        } else {
            p = activityService.getExercise(id);
        }
        return p;
    }

    /**
     * {@inheritDoc}
     * <p>
     * A {@link Promise} for the delegated call facilitates fulfillment of the returned promise only
     * after all returned {@link ActivityFeedDay ActivityFeedDay's}
     *  {@link ChartableActivityFeedItem ActivityFeedItems}
     * (if complete) have been stored to the db.
     */
    @Override
    public final Promise<ActivityFeedDay> getFeedDay(final Date d) {
        // Feed days are stored and looked up by the exact epoch millis of their date.
        logInfo("readActivityFeedData", "at " + formatDate(d));
        // queryDay is keyed by d.getTime(), and storeActivityFeedDay writes under
        // data.getDate().getTime(), so a hit needs d to match the stored day's date to the
        // millisecond; fromDayData turns a missing row into null.
        ActivityFeedDay day = ActivityFeedDayConstructor.fromDayData(DbInstance.getDayTable().queryDay(d.getTime()));
        if (day != null) {
            logInfo("readActivityFeedData", "FOUND at " + formatDate(d));
        } else {
            logInfo("readActivityFeedData", "*Not-Found* at " + formatDate(d));
        }
        // A hit returns the rebuilt day at once; a miss wraps the delegate so a complete day, its
        // items and its time zones are stored when the promise is read.
        return (day != null) ? new ImmediateResultPromise<>(day) :
                new InterceptingActivityFeedPromise(d, activityService.getFeedDay(d));
    }

    /**
     * Gets a Minute-Of-Day chart for the specified date range.
     */
    @Override
    public final void getChartDataAsync(final Date startDate, final Date endDate, final CompletionHandler<WebChartData, IOException> handler) {
        // The lookup runs on the calling thread; a null result means too few stored minutes for
        // the range.
        final WebChartData data = readChartData(startDate, endDate);
        if (data != null) {
            // The handler is invoked unguarded here, so it must be non-null whenever the range can
            // be served from the tables.
            callbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    handler.onResult(data);
                }
            });
        } else {
            chartDataService.getChartDataAsync(startDate, endDate, new CompletionHandler<WebChartData, IOException>() {
                @Override
                public final void onResult(final WebChartData result) {
                    // Fixed on the callback thread before queuing, so the write loop has a bound
                    // that the later handler cannot change.
                    final int greatestNumberOfSamples = result.greatestNumberOfSamples();
                    new StringBuilder("storeChartDataToDb").append(formatDateRange(startDate, endDate));
                    // The write is only queued; the handler below runs right away, so a
                    // readChartData issued from the handler may still miss because the rows are
                    // not yet inserted.
                    executor.execute(new Runnable() { // DB WRITE
                        @Override
                        public void run() {
                            // Walks sample indexes and stores one row per index whose calories are
                            // present; e.g. if calories are null at index 3, that minute is
                            // skipped while the others are stored, and a later read of a range
                            // covering it can come up one row short and miss again.
                            for (int i = 0; i < greatestNumberOfSamples; ++i) {
                                final long timeStamp = result.getTimestamp(i);
                                final Float calories = result.metrics.calorieValueForIndex(i);
                                if (calories == null) {
                                    logWarn("storeChartData", "not storing incomplete record");
                                } else {
                                    final Float gsr = result.metrics.gsrValueForIndex(i);
                                    final Float heartrate = result.metrics.heartrateValueForIndex(i);
                                    final Float skintemp = result.metrics.skintempValueForIndex(i);
                                    final Float steps = result.metrics.stepsValueForIndex(i);
                                    // Heart rate is floored to an int, 72.9 becoming 72, and null
                                    // stays null; the argument order matches the column mapping
                                    // buildChartData reads back.
                                    DbInstance.getMetricTable().insertMetric(timeStamp, calories, gsr,
                                            (heartrate != null) ? (int) Math.floor(heartrate) : null,
                                            skintemp, steps);
                                }
                            }
                        }
                    });
                    // Runs on the delegate's callback thread, not on callbackExecutor, in the same
                    // way as the cache-miss path of getSleepAsync.
                    if (handler != null) {
                        handler.onResult(result);
                    }
                }

                @Override
                public final void onError(IOException error) {
                    if (handler != null) {
                        handler.onError(error);
                    }
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * A {@link Promise} for the delegated call queues the returned {@link WebChartData}
     * for storing to the db.
     */
    @Override
    public final Promise<WebChartData> getChartData(Date start, Date end) {
        // Same hit rule as getChartDataAsync; a miss returns the delegate's promise wrapped so its
        // result is queued for storage.
        final WebChartData data = readChartData(start, end);
        return (data != null) ? new ImmediateResultPromise<>(data) :
                new InterceptingChartDataPromise(start, end, chartDataService.getChartData(start, end));
    }

    /**
     * Queries and constructs a {@link WebChartData} which contains data
     * from the specified period. At least one row per minute of the period must exist in the db
     * in order for this method to return non-null.
     *
     * @return null if no db data can be returned, non-null otherwise
     */
    private static WebChartData readChartData(Date startDate, Date endDate) {
        // Both dates must be non-null; getTime is called on them directly.
        logInfo("readChartData", "at " + formatDateRange(startDate, endDate));
        // Truncates to whole minutes, e.g. 10:00:45 becomes 10:00:00, so the query bounds line up
        // with the per-minute rows.
        final long startMillis = (startDate.getTime() / 60000) * 60000; // trim any seconds
        final long endMillis = (endDate.getTime() / 60000) * 60000; // trim any seconds
        // For 10:00:45 to 10:30:10 both ends trim to 10:00 and 10:30, giving 30 expected minutes,
        // so at least 30 rows must come back for a hit.
        final long minutesExpected = (endMillis - startMillis) / 60000;
        final List<MetricTableOps.MetricData> rows = DbInstance.getMetricTable().queryMetrics(startMillis, endMillis);
        // The check compares the row count with the expected minutes; any count at or above
        // minutesExpected builds the chart from every returned row.
        return (rows == null || minutesExpected > rows.size()) ? null : buildChartData(startMillis, endMillis, rows);
    }

    /**
     * Constructs a {@link WebChartData} from the given per-minute rows, sampled at a 60 second interval.
     *
     * @param startDate start in UTC millis
     * @param endDate end in UTC millis
     * @param rows rows to append; a null row appends nulls to all metrics
     * @return null if rows is null, otherwise a chart data object containing data built from the given rows
     */
    private static WebChartData buildChartData(final long startDate, final long endDate, List<MetricTableOps.MetricData> rows) {
        // The returned object's start and end are the minute-trimmed bounds handed in by
        // readChartData.
        WebChartData data = null;

        if (rows == null) {
            data = null;
        } else {
            // 60 is the sample interval, one sample per stored minute row.
            data = new WebChartData(startDate, endDate, 60);
            // Rows are appended in the order queryMetrics returns them, and each row adds exactly
            // one value to every metric, so all metric lists keep the same length.
            for (final MetricTableOps.MetricData row : rows) {
                if (row != null) {
                    // Column mapping: first value is calories, second is gsr, count is heart rate,
                    // third is skin temperature and fourth is steps, mirroring the insertMetric
                    // argument order used when writing.
                    data.metrics.appendCalorieValue(row.getFirstValue());
                    data.metrics.appendGsrValue(row.getSecondValue());
                    data.metrics.appendHeartrateValue(row.getCount());
                    data.metrics.appendSkintempValue(row.getThirdValue());
                    data.metrics.appendStepsValue(row.getFourthValue());
                } else {
                    // A null row still takes one slot in every metric, so later samples stay
                    // aligned with their minute index.
                    data.metrics.appendNullToAll();
                }
            }
        }
        return data;
    }

    /**
     *
     * Converts a date string to a value that can be stored in a db.
     *
     * @param dateField date in yyyy-MM-dd format
     * @return parsed timestamp or 0 if date is unparseable
     */
    static long parseTimestamp(String dateField) {
        // Turns a record's day string into epoch millis for the activity table, e.g. a yyyy-MM-dd
        // string becomes midnight of that day in the default time zone.
        long parsedTimestamp = 0;
        try {
            // Holds the lock only for the parse, so concurrent writers on different threads cannot
            // corrupt the shared formatter.
            synchronized (dateFormat) {
                parsedTimestamp = dateFormat.parse(dateField).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return parsedTimestamp;
    }

    /**
     * Returns a sleep only when both the activity row and the sleep row exist and every column
     * needed by sleepFromData is present; any other case yields null, which makes callers fall
     * back to the delegate.
     */
    private static ActivitySleep readSleep(String activityId) {
        logInfo("readActivitySleepData", "at " + activityId);
        ActivitySleep sleep = null;
        ActivityTableOps.ActivityData actData;
        actData = DbInstance.getActivityTable().queryActivity(activityId);
        if (actData == null) {
            logInfo("readActivitySleepData", "*Not-Found* at " + activityId);
        } else {
            SleepTableOps.SleepData data;
            data = DbInstance.getSleepTable().querySleep(activityId);
            if (data == null) {
                logInfo("readActivitySleepData", "*Not-Found* at " + activityId);
            } else {
                sleep = ActivitySleepConstructor.sleepFromData(actData, data);
                if (sleep == null) {
                    logInfo("readActivitySleepData", "*Not-Found* at " + activityId);
                }
            }
        }
        return sleep;
    }

    /**
     * Writes one activity row per feed item along with its time zones, then starts a background
     * fetch of the full record for each exercise or sleep item so its detail rows are stored too.
     */
    private void storeFeedItems(Date d, ActivityFeedDay newDay, List<ChartableActivityFeedItem> items) {
        for (final ChartableActivityFeedItem nextItem : items) {
            nextItem.getActivityId();
            // Each item's start and end zones are upserted by id, with their raw offsets, before
            // the activity row that names them is inserted.
            storeTimeZone(nextItem.getStartZone());
            nextItem.getActivityId();
            storeTimeZone(nextItem.getEndZone());
            // Start and end are stored in whole seconds, e.g. 90000 ms becomes 90, while the day
            // is kept in millis; getDuration, the start and end dates and both zones must be
            // non-null.
            DbInstance.getActivityTable().insertActivity(nextItem.getActivityId(), nextItem.getSleepSeconds(), nextItem.getPace(),
                    nextItem.getDistance(), nextItem.getCalories(), nextItem.getDuration().floatValue(), nextItem.getApiName(),
                    TimeUnit.MILLISECONDS.toSeconds(nextItem.getStartTime().getTime()),
                    TimeUnit.MILLISECONDS.toSeconds(nextItem.getEndTime().getTime()),
                    nextItem.getStartZone().getID(), nextItem.getEndZone().getID(),
                    nextItem.getDate().getTime());
            // A non-null result from applyExercise selects exercise handling, otherwise applySleep
            // is tried; items matching neither get only the activity row and time zones.
            final ActivityFeedExercise e = nextItem.applyExercise(null);
            if (e != null) {
                logWarn("storeActivityExerciseDataToDb", "Exercise specific handling for " + ActivityFeedExercise.describeExercise(e));
                // Captured as a final local so the runnable below can use it after the loop moves
                // on.
                final String activityId = e.getActivityId();
                // The full exercise is fetched on callbackExecutor, where ps.get blocks that
                // thread until the delegate finishes and the intercepting get writes a sealed
                // result as a side effect; this method returns without waiting.
                callbackExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Promise<ActivityExercise> ps = exercisePromise(activityId, true);
                        try {
                            // A null result is only logged; nothing is written for it.
                            if (ps.get() == null) {
                                Log.warn(logTag, "detachedFetch for EXERCISE (activityId ["
                                        + ((activityId == null) ? "((null))" : activityId)
                                        + "] returned null");
                            }
                        } catch (InterruptedException ie) {
                            // An interrupted or failed fetch is logged locally and sent to
                            // Crashlytics; the day rows already written stay in place.
                            Log.warn(logTag, "detachedFetch for EXERCISE (activityId ["
                                    + ((activityId == null) ? "((null))" : activityId)
                                    + "] interrupted!");
                            Crashlytics.logException(ie);
                        } catch (ExecutionException ee) {
                            Log.error(logTag, "detachedFetch for EXERCISE (activityId ["
                                    + ((activityId == null) ? "((null))" : activityId)
                                    + "] did not complete", ee);
                            Crashlytics.logException(ee);
                        }
                    }
                });
            } else {
                // Sleep handling mirrors the exercise branch, storing the fetched sleep via an
                // intercepting promise on callbackExecutor.
                ActivityFeedSleep s = nextItem.applySleep(null);
                if (s != null) {
                    logWarn("storeActivitySleepDataToDb", "Sleep specific handling for " + ActivityFeedSleep
                            .describeOrNull(s));
                    final String sleepId = s.getActivityId();
                    callbackExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The get below drives InterceptingActivitySleepPromise, which writes
                            // the sleep only when it comes back sealed.
                            Promise<ActivitySleep> ps = sleepPromise(sleepId, true);
                            try {
                                if (ps.get() == null) {
                                    Log.warn(logTag, "detachedFetch for SLEEP (sleepId ["
                                            + ((sleepId == null) ? "((null))" : sleepId)
                                            + "] returned null");
                                }
                            } catch (InterruptedException ie) {
                                // As in the exercise branch, interruption and failure are logged
                                // and reported, never rethrown to storeFeedItems.
                                Log.warn(logTag, "detachedFetch for SLEEP (sleepId ["
                                        + ((sleepId == null) ? "((null))" : sleepId)
                                        + "] interrupted!");
                                Crashlytics.logException(ie);
                            } catch (ExecutionException ee) {
                                Log.error(logTag, "detachedFetch for SLEEP (sleepId ["
                                        + ((sleepId == null) ? "((null))" : sleepId)
                                        + "] did not complete", ee);
                                Crashlytics.logException(ee);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the zone's raw offset in whole minutes, truncated: -28800000 ms gives -480 and
     * 19800000 ms gives 330; the raw offset leaves out daylight saving, and tz must be non-null.
     */
    private static void storeTimeZone(TimeZone tz) {
        DbInstance.getTimezoneTable().updateTimezone(tz.getID(), (int) TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()));
    }

    /**
     * @param dateString date to check
     * @return true iff data was already successfully synced for the given date, false otherwise
     */
    public static boolean wasSynced(String dateString) {
        // Sync markers live in the user table as one entry per date string; the lookup is exact on
        // that string.
        initDbIfNeeded();
        return DbInstance.getUserTable().hasUser(dateString);
    }

    /**
     * @param dateString date to mark as synced
     */
    public static void markSynced(String dateString) {
        // Records the date string so a later wasSynced for the same string returns true.
        initDbIfNeeded();
        DbInstance.getUserTable().saveUser(dateString);
    }

    /**
     * @param ctx application context
     */
    public static void initDb(Context ctx) {
        // Delegates to DbInstance.reset with the given context; the initialized flag is left as it
        // is.
        DbInstance.reset(ctx);
    }

    /**
     * Promise that is resolved from the start, used when the tables already hold the answer.
     */
    class ImmediateResultPromise<T> implements Promise<T> {
        private T result;
        private DbDataService outer;

        ImmediateResultPromise(T result) {
            // Keeps the enclosing service so then can create another inner promise bound to the
            // same instance.
            outer = DbDataService.this;
            this.result = result;
        }

        @Override
        public final <V> Promise<V> then(final Transformer<T, V> onSuccess, final Action<Exception> onError) {
            // onSuccess runs at once on the thread calling then, and its value is wrapped in a new
            // resolved promise; onError is never called, and an exception from the transformer
            // reaches the caller of then.
            return outer.new ImmediateResultPromise<>(onSuccess.transform(result));
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return true;
        }

        @Override
        public boolean isCancelled() {
            // The result is already available, so this never reports cancelled.
            return false;
        }

        @Override
        public boolean isDone() {
            // Always done, so callers polling isDone never wait on a cache hit.
            return true;
        }

        @Override
        public T get() {
            // Returns the stored value without blocking.
            return result;
        }

        @Override
        public T get(long l, TimeUnit timeUnit) {
            // The timeout is not used; the value is returned at once.
            return result;
        }
    }

    /**
     * Base for wrappers that forward cancellation and status to the backing promise while
     * subclasses override get and then to write the fetched value; a null delegate reports
     * cancelled and done.
     */
    abstract class InterceptingPromise<T> implements Promise<T> {
        final Promise<T> delegate;
        /**
         * When true, subclasses skip the write and only pass the value through.
         */
        final boolean suppressWrite;

        protected InterceptingPromise(Promise<T> delegate, boolean suppress) {
            this.delegate = delegate;
            this.suppressWrite = suppress;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling affects the delegate's request; with no delegate there is nothing to
            // cancel, and true is returned.
            return (delegate != null) ? delegate.cancel(mayInterruptIfRunning) : true;
        }

        @Override
        public boolean isCancelled() {
            return (delegate != null) ? delegate.isCancelled() : true;
        }

        @Override
        public boolean isDone() {
            return (delegate != null) ? delegate.isDone() : true;
        }
    }

    /**
     * Wraps a chart promise so that every value it yields is queued for insertion into the metric
     * table, using the same per-index rules as getChartDataAsync.
     */
    class InterceptingChartDataPromise extends InterceptingPromise<WebChartData> {
        /**
         * Bounds are kept only for the range text built before each write.
         */
        final Date startDate;
        final Date endDate;

        InterceptingChartDataPromise(Date startDate, Date endDate, Promise<WebChartData> delegate) {
            this(startDate, endDate, delegate, false);
        }

        private InterceptingChartDataPromise(Date startDate, Date endDate, Promise<WebChartData> delegate,
                boolean suppress) {
            // The write flag passed to the base is false here.
            super(delegate, false);
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        public WebChartData get() throws InterruptedException, ExecutionException {
            WebChartData data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get();
                // A null value from the delegate is returned without queuing anything.
                if (!suppressWrite && data != null) {
                    final WebChartData input = data;
                    new StringBuilder("storeChartDataToDb").append(formatDateRange(startDate, endDate));
                    // Captured before queuing so the loop bound is fixed for this write.
                    final int greatestNumberOfSamples = input.greatestNumberOfSamples();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < greatestNumberOfSamples; ++i) {
                                final long timeStamp = input.getTimestamp(i);
                                final Float calories = input.metrics.calorieValueForIndex(i);
                                // Minutes without calories are skipped one by one; the rest of the
                                // samples are still stored.
                                if (calories == null) {
                                    logWarn("storeChartData", "not storing incomplete record");
                                } else {
                                    final Float gsr = input.metrics.gsrValueForIndex(i);
                                    final Float heartrate = input.metrics.heartrateValueForIndex(i);
                                    final Float skintemp = input.metrics.skintempValueForIndex(i);
                                    final Float steps = input.metrics.stepsValueForIndex(i);
                                    // Heart rate is floored before storing, e.g. 99.6 becomes 99.
                                    DbInstance.getMetricTable().insertMetric(timeStamp, calories, gsr,
                                            (heartrate != null) ? (int) Math.floor(heartrate) : null,
                                            skintemp, steps);
                                }
                            }
                        }
                    });
                }
            }
            return data;
        }

        @Override
        public WebChartData get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException {
            WebChartData data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get(timeout, unit);
                if (!suppressWrite && data != null) {
                    final WebChartData input = data;
                    new StringBuilder("storeChartDataToDb").append(formatDateRange(startDate, endDate));
                    final int greatestNumberOfSamples = input.greatestNumberOfSamples();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < greatestNumberOfSamples; ++i) {
                                final long timeStamp = input.getTimestamp(i);
                                final Float calories = input.metrics.calorieValueForIndex(i);
                                if (calories == null) {
                                    logWarn("storeChartData", "not storing incomplete record");
                                } else {
                                    final Float gsr = input.metrics.gsrValueForIndex(i);
                                    final Float heartrate = input.metrics.heartrateValueForIndex(i);
                                    final Float skintemp = input.metrics.skintempValueForIndex(i);
                                    final Float steps = input.metrics.stepsValueForIndex(i);
                                    DbInstance.getMetricTable().insertMetric(timeStamp, calories, gsr,
                                            (heartrate != null) ? (int) Math.floor(heartrate) : null,
                                            skintemp, steps);
                                }
                            }
                        }
                    });
                }
            }
            return data;
        }

        @Override
        public final <V> Promise<V> then(final Transformer<WebChartData, V> onSuccess, final Action<Exception> onError) {
            return (delegate != null)
                    ? delegate.then(new Transformer<WebChartData, V>() {
                            @Override
                            public final V transform(final WebChartData data) {
                                if (!suppressWrite && data != null) {
                                    new StringBuilder("storeChartDataToDb").append(formatDateRange(startDate, endDate));
                                    final int greatestNumberOfSamples = data.greatestNumberOfSamples();
                                    // Queues onto the enclosing service's executor, the same queue
                                    // that get and getChartDataAsync use.
                                    outer().executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < greatestNumberOfSamples; ++i) {
                                                final long timeStamp = data.getTimestamp(i);
                                                final Float calories = data.metrics.calorieValueForIndex(i);
                                                if (calories == null) {
                                                    logWarn("storeChartData",
                                                            "not storing incomplete record");
                                                } else {
                                                    final Float gsr = data.metrics.gsrValueForIndex(i);
                                                    final Float heartrate = data.metrics.heartrateValueForIndex(i);
                                                    final Float skintemp = data.metrics.skintempValueForIndex(i);
                                                    final Float steps = data.metrics.stepsValueForIndex(i);
                                                    DbInstance.getMetricTable()
                                                            .insertMetric(timeStamp,
                                                                    calories, gsr,
                                                                    (heartrate != null)
                                                                            ? (int) Math
                                                                            .floor(
                                                                                    heartrate)
                                                                            : null,
                                                                    skintemp, steps);
                                                }
                                            }
                                        }
                                    });
                                }
                                // With a null onSuccess the chained promise yields null, but the
                                // write has already been queued.
                                return onSuccess != null ? onSuccess.transform(data) : null;
                            }
                    }, onError)
                    : null;
        }

        /**
         * Returns the service instance that created this promise.
         */
        final DbDataService outer() { return DbDataService.this; }
    }

    /**
     * Wraps a feed-day promise so a complete day, its items and their time zones are written
     * synchronously before get or then hands the day on; the detached sleep and exercise fetches
     * still run later.
     */
    class InterceptingActivityFeedPromise extends InterceptingPromise<ActivityFeedDay> {
        final Date date;

        private InterceptingActivityFeedPromise(Date date, Promise<ActivityFeedDay> delegate, boolean suppress) {
            super(delegate, false);
            this.date = date;
        }

        InterceptingActivityFeedPromise(Date date, Promise<ActivityFeedDay> delegate) {
            this(date, delegate, false);
        }

        @Override
        public ActivityFeedDay get() throws InterruptedException, ExecutionException {
            ActivityFeedDay data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get();
                if (!suppressWrite && data != null) {
                    // Only complete days are stored; an incomplete one is returned unchanged and
                    // will miss again on the next getFeedDay.
                    if (data.isComplete()) {
                        storeActivityFeedDay(date, data);
                    } else {
                        logWarn("ActivityFeedDay interceptingOnSuccessTransformer.get", "not writing "
                                + data.describe() + " due to being unsealed");
                    }
                }
            }
            return data;
        }

        @Override
        public ActivityFeedDay get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException {
            ActivityFeedDay data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get(timeout, unit);
                if (!suppressWrite && data != null) {
                    if (data.isComplete()) {
                        storeActivityFeedDay(date, data);
                    } else {
                        logWarn("ActivityFeedDay interceptingOnSuccessTransformer.get", "not writing "
                                + data.describe() + " due to being unsealed");
                    }
                }
            }
            return data;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final <V> Promise<V> then(final Transformer<ActivityFeedDay, V> onSuccess,
                final Action<Exception> onError) {
            // The store runs inside the delegate's transformer, ahead of onSuccess, so onSuccess
            // sees the day after its rows are written.
            return (delegate != null)
                    ? delegate.then(new Transformer<ActivityFeedDay, V>() {
                        @Override
                        public final V transform(final ActivityFeedDay data) {
                            if (!suppressWrite && data != null) {
                                if (data.isComplete()) {
                                    storeActivityFeedDay(date, data);
                                } else {
                                    logWarn("ActivityFeedDay interceptingOnSuccessTransformer.then",
                                            "not writing " + data.describe() + " due to being unsealed");
                                }
                            }
                            // A null onSuccess yields null for the chained promise while the day
                            // is still stored.
                            return onSuccess != null ? onSuccess.transform(data) : null;
                        }
                    }, onError)
                    : null;
        }

        /**
         * Writes the items first and the day row last.
         */
        private void storeActivityFeedDay(Date date, final ActivityFeedDay data) {
            logWarn("storeActivityFeedData", "at " + formatDate(date) + " (data: " + ActivityFeedDay.describeDay(data) + ")");
            if (data != null && data.getItems() != null) {
                final List<ChartableActivityFeedItem> items = data.getItems();
                if (items != null && !items.isEmpty()) {
                    // An exception from storeFeedItems is not caught here; it propagates to the
                    // caller of get or then and leaves the day row unwritten, so the next lookup
                    // misses and fetches again.
                    storeFeedItems(date, data, items);
                }
                // Only the day insert is guarded: a failure there, including a
                // NullPointerException from a missing date, is printed and swallowed, and get
                // still returns the day.
                try {
                    if (data.getDate() != null) {
                        DateUtil.formatUnderscoreDate(data.getDate(), true);
                    }
                    // Stored under the day's date millis, the key that getFeedDay passes to
                    // queryDay.
                    DbInstance.getDayTable().insertDay(data.getDate().getTime(), data.getTotalMinutes(),
                            data.getScore(), data.getActiveMinutes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps an exercise promise so a sealed result is written under the requested id when get or
     * then delivers it.
     */
    class InterceptingActivityExercisePromise extends InterceptingPromise<ActivityExercise> {
        final String activityId;

        InterceptingActivityExercisePromise(String activityId, Promise<ActivityExercise> delegate) {
            this(activityId, delegate,false);
        }

        private InterceptingActivityExercisePromise(String activityId, Promise<ActivityExercise> delegate, boolean suppress) {
            super(delegate, false);
            this.activityId = activityId;
        }

        @Override
        public ActivityExercise get() throws InterruptedException, ExecutionException {
            ActivityExercise data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get();
                // Unsealed or null results pass through unstored.
                if (!suppressWrite && data != null && data.sealed) {
                    storeExercise(activityId, data);
                }
            }
            return data;
        }

        @Override
        public ActivityExercise get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException {
            ActivityExercise data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get(timeout, unit);
                // Same rule as the untimed get; a timeout propagates before any write.
                if (!suppressWrite && data != null && data.sealed) {
                    storeExercise(activityId, data);
                }
            }
            return data;
        }

        @Override
        public final <V> Promise<V> then(final Transformer<ActivityExercise, V> onSuccess, final Action<Exception> onError) {
            return (delegate != null)
                    ? delegate.then(new Transformer<ActivityExercise, V>() {
                @Override
                public final V transform(final ActivityExercise data) {
                    // The store runs inside the delegate's transformer, ahead of onSuccess.
                    if (!suppressWrite && data != null && data.sealed) {
                        storeExercise(activityId, data);
                    }
                    return onSuccess != null ? onSuccess.transform(data) : null;
                }
            }, onError)
                    : null;
        }

        /**
         * Inserts the activity row, then its events and stages, all under one id.
         */
        private void storeExercise(String activityId, ActivityExercise data) {
            // Prefers the requested id and falls back to the id carried by the record when the
            // request had none.
            String id = (activityId == null) ? data.activityId : activityId;
            logWarn("storeActivityExerciseDataToDb", "at " + id + " (data: " + ActivityExercise.describe(data) + ")");
            // The day string becomes millis through parseTimestamp, 0 when missing or unparseable.
            DbInstance.getActivityTable().insertActivity(id, data.activeSeconds, data.calories, data.avgHeartRate,
                    data.steps, data.score, data.type, data.startTime, data.endTime,
                    data.startTimeZone, data.endTimeZone, parseTimestamp(data.date));
            // getEvents and getStages must return lists; null entries inside them are skipped.
            for (final ActivityExercise.ExerciseEvent event : data.getEvents()) {
                if (event != null) {
                    DbInstance.getEventTable().insertEvent(event.timestamp, event.timeZone, event.type, id);
                }
            }
            for (final ActivityExercise.ExerciseStage stage : data.getStages()) {
                if (stage != null) {
                    DbInstance.getStageTable().insertStage(stage.startTime, stage.endTime, stage.type, id,
                            stage.startTimeZone, stage.endTimeZone);
                }
            }
        }
    }

    /**
     * Sleep counterpart of the exercise wrapper, used by getSleep and by the detached fetches of
     * storeFeedItems.
     */
    class InterceptingActivitySleepPromise extends InterceptingPromise<ActivitySleep> {
        final String activityId;

        InterceptingActivitySleepPromise(String activityId, Promise<ActivitySleep> delegate) {
            this(activityId, delegate,false);
        }

        private InterceptingActivitySleepPromise(String activityId, Promise<ActivitySleep> delegate, boolean suppress) {
            // As in the other wrappers, the base receives false for its write flag.
            super(delegate, false);
            this.activityId = activityId;
        }

        @Override
        public ActivitySleep get() throws InterruptedException, ExecutionException {
            ActivitySleep data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get();
                // As in then, both get paths store the sleep only when it is complete.
                if (!suppressWrite && data != null && data.sealed) {
                    storeSleep(activityId, data);
                }
            }
            return data;
        }

        @Override
        public ActivitySleep get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException {
            ActivitySleep data = null;
            if (delegate == null) {
                data = null;
            } else {
                data = delegate.get(timeout, unit);
                // A timeout propagates before any write.
                if (!suppressWrite && data != null && data.sealed) {
                    storeSleep(activityId, data);
                }
            }
            return data;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final <V> Promise<V> then(final Transformer<ActivitySleep, V> onSuccess,
                final Action<Exception> onError) {
            return (delegate != null)
                    ? delegate.then(new Transformer<ActivitySleep, V>() {
                        @Override
                        public final V transform(final ActivitySleep data) {
                            // Here completeness is required before storing, as in the get paths
                            // above.
                            if (!suppressWrite && data != null && data.sealed) {
                                storeSleep(activityId, data);
                            }
                            return onSuccess != null ? onSuccess.transform(data) : null;
                        }
                    }, onError)
                    : null;
        }

        /**
         * Performs the same inserts as the cache-miss path of getSleepAsync: activity row with 0
         * steps and 0F score, sleep row, then events and stages under one id.
         */
        private void storeSleep(String activityId, ActivitySleep data) {
            // Prefers the requested id and falls back to the record's own id when the request had
            // none.
            String id = (activityId == null) ? data.id : activityId;
            logWarn("storeActivitySleepData", "at " + id + " (data: " + ActivitySleep.describe(data) + ")");
            DbInstance.getActivityTable().insertActivity(id, data.actualSeconds, data.calories, data.avgHeartRate,
                    0, 0F, data.type, data.startTime, data.endTime,
                    data.startZoneName, data.endZoneName, parseTimestamp(data.date));
            DbInstance.getSleepTable().insertSleep(id, data.deepMinutes, data.interruptionMinutes, data.lightMinutes,
                    data.remMinutes, data.unknownMinutes, data.tossAndTurn, data.deepPercent, data.lightPercent, data.remPercent,
                    data.unknownPercent, (float) data.quality, id);
            for (final ActivitySleep.SleepEvent event : data.getEvents()) {
                if (event != null) {
                    DbInstance.getEventTable().insertEvent(event.timestamp, event.timeZoneName, event.type, id);
                }
            }
            for (final ActivitySleep.SleepStage stage : data.getStages()) {
                if (stage != null) {
                    DbInstance.getStageTable().insertStage(stage.startTime, stage.endTime, stage.type, id,
                            stage.startZoneName, stage.endZoneName);
                }
            }
        }
    }

    /**
     * Turns stored activity columns back into Date and TimeZone values for the rebuilt feed items.
     */
    private static final class DateAndTimeZoneConstructor {
        /**
         * The detail's activity must be non-null.
         */
        static Date[] datesOf(DayTableOps.ActivityDataDetail data) {
            return datesOf(data.getActivity());
        }

        static Date[] datesOf(ActivityTableOps.ActivityData data) {
            // Returns start, end, day in that order. Start and end are stored in seconds and
            // scaled, e.g. 90 becomes 90000 ms; the day is already millis; any missing column
            // becomes a null entry.
            return new Date[] { (data.getStartTime() == null) ? null : new Date(TimeUnit.SECONDS.toMillis(data.getStartTime())),
                    (data.getEndTime() == null) ? null : new Date(TimeUnit.SECONDS.toMillis(data.getEndTime())),
                    (data.getDayOfActivity() != null) ? new Date(data.getDayOfActivity()) : null};
        }

        static TimeZone[] timeZonesOf(DayTableOps.ActivityDataDetail data) {
            return timeZonesOf(data.getActivity());
        }

        static TimeZone[] timeZonesOf(ActivityTableOps.ActivityData data) {
            // Returns start zone, then end zone, looked up by stored name; TimeZone.getTimeZone
            // yields GMT for an unrecognized name, and a missing zone or name gives null.
            return new TimeZone[] { (data.getStartTimezone() == null || data.getStartTimezone().getName() == null) ? null : TimeZone.getTimeZone(data.getStartTimezone().getName()),
                    (data.getEndTimezone() == null || data.getEndTimezone().getName() == null) ? null : TimeZone.getTimeZone(data.getEndTimezone().getName()) };
        }
    }
    /**
     * DRY utils for getting the accepted summary metric from a record.
     */
    private static final class SleepMetricConstructor {
        /**
         * The detail's sleep must be non-null; its quality is floored.
         */
        static Integer sleepMetricOf(DayTableOps.ActivityDataDetail data) {
            return floorMetric(data.getSleep().getQuality());
        }

        /**
         * Floors toward negative infinity, e.g. 87.6 gives 87 and -0.5 gives -1; a null value
         * stays null.
         */
        static Integer floorMetric(Float value) {
            return (value == null) ? null : (int) Math.floor(value);
        }

        /**
         * Rounds calories up, e.g. 310.2 gives 311; null stays null.
         */
        static Integer ceilMetric(ActivityTableOps.ActivityData data) {
            final Float caloriesService = data.getCalories();
            return (caloriesService == null) ? null : (int) Math.ceil(caloriesService);
        }
    }

    private static final class ActivityFeedDayConstructor {
        /**
         * Rebuilds a feed day from the stored day row and its activity details; a null row yields
         * null, which getFeedDay treats as a miss.
         */
        static ActivityFeedDay fromDayData(DayTableOps.DayData data) {
            ActivityFeedDay day = null;
            if (data == null) {
                day = null;
            } else {
                List<ChartableActivityFeedItem> items = new ArrayList<>();
                // One item per stored detail, built as sleep or exercise by
                // ChartableActivityFeedItemConstructor.
                for (DayTableOps.ActivityDataDetail details : data.getActivityDetails()) {
                    items.add(ChartableActivityFeedItemConstructor.itemFromDetail(details));
                }
                // Items are re-sorted with StartTimeComparator(false) whatever order the query
                // returned them in.
                Collections.sort(items, new ChartableActivityFeedItem.StartTimeComparator(false));
                // Steps and calories are unboxed, so a row missing either throws to the caller of
                // getFeedDay instead of yielding a miss.
                day = new ActivityFeedDay(items, new Date(data.getDateTimestamp()), data.getRestingHeartrate(),
                        data.getSteps().intValue(), data.getCalories().intValue(), 0, true);
            }
            return day;
        }

        private static final class ChartableActivityFeedItemConstructor {
            static ChartableActivityFeedItem itemFromDetail(DayTableOps.ActivityDataDetail details) {
                ChartableActivityFeedItem item;
                // A detail with a sleep row becomes a sleep item; anything else is built as an
                // exercise from its activity row.
                if (details.getSleep() != null) { // SLEEP
                    item = new ChartableActivityFeedItem(ActivityFeedSleepConstructor.sleepFromDetail(details));
                } else { // EXERCISE
                    item = new ChartableActivityFeedItem(ActivityFeedExerciseConstructor.exerciseFromData(details.getActivity()));
                }
                return item;
            }
        }

        private static final class ActivityFeedExerciseConstructor {
            /**
             * Builds an exercise item from one activity row, using the stored dates and zones.
             */
            static ActivityFeedExercise exerciseFromData(ActivityTableOps.ActivityData data) {
                final Date[] dates = DateAndTimeZoneConstructor.datesOf(data);
                final TimeZone[] zones = DateAndTimeZoneConstructor.timeZonesOf(data);
                String activityId = data.getActivityId();
                // A missing id is logged and replaced by "" so the item can still be built.
                if (activityId == null) {
                    Crashlytics.log(android.util.Log.WARN, "COPS", "ActivityFeedExercise being formed without activityId");
                    activityId = "";
                }
                String activityType = data.getActivityType();
                // A missing type is logged and replaced by "" for the log text below.
                if (activityType == null) {
                    Crashlytics.log(android.util.Log.WARN, "COPS", "ActivityFeedExercise being formed without activityType");
                    activityType = "";
                }
                // A missing day is logged and passed on as null.
                if (dates[2] == null) {
                    Crashlytics.log(android.util.Log.WARN, "COPS", "ActivityFeedExercise [" + activityId + "," + activityType + "] being formed without Day field");
                }
                // dates holds start, end and day at 0, 1 and 2, and zones holds start and end;
                // stored steps must be present since they are unboxed.
                return new ActivityFeedExercise(activityId, dates[2], dates[0], dates[1], zones[0], zones[1],
                        ExerciseType.fromApiName(data.getActivityType()), data.getCalories(), data.getHeartrateAverage(), data.getSteps().intValue());
            }
        }

        private static final class ActivityFeedSleepConstructor {
            /**
             * Builds a sleep item from the detail's activity and sleep rows, reading dates and
             * zones as the exercise path does.
             */
            static ActivityFeedSleep sleepFromDetail(DayTableOps.ActivityDataDetail details) {
                final Date[] dates = DateAndTimeZoneConstructor.datesOf(details);
                final TimeZone[] zones = DateAndTimeZoneConstructor.timeZonesOf(details);
                // Interruption minutes, the REM, deep and light percentages and the floored
                // quality are all unboxed, so each of those columns must be present.
                return new ActivityFeedSleep(dates[0], dates[1], zones[0], zones[1],
                        details.getActivity().getActivityType(), details.getSleep().getMinutesOfInterruptions().intValue(),
                        details.getSleep().getSleepKey(), dates[2], details.getActivity().getHeartrateAverage(),
                        details.getActivity().getCalories(), details.getSleep().getMinutesOfInterruptions().intValue(),
                        details.getSleep().getPercentOfRem().floatValue(), details.getSleep().getPercentOfDeep().floatValue(),
                        details.getSleep().getPercentOfLight().floatValue(), SleepMetricConstructor.sleepMetricOf(details).intValue());
            }
        }
    }

    private static final class ActivitySleepConstructor {
        /**
         * Rebuilds a sealed ActivitySleep from stored activity and sleep rows.
         */
        static ActivitySleep sleepFromData(ActivityTableOps.ActivityData actData, SleepTableOps.SleepData data) {
            DateAndTimeZoneConstructor.datesOf(actData);
            DateAndTimeZoneConstructor.timeZonesOf(actData);
            ActivitySleep sleep = null;
            // Every stored wrapper is unboxed, so any missing column throws; the catch turns that
            // into null, and readSleep then reports a miss, which sends getSleep and getSleepAsync
            // to the delegate.
            try {
                // Rebuilt records are marked complete and sealed, matching the rule that only
                // sealed sleeps are written; the start and end zones are passed by name.
                sleep = new ActivitySleep(actData.getActualSeconds().intValue(), SleepMetricConstructor.ceilMetric(actData).intValue(),
                        ActivitySleep.formatTimestamp(actData.getDayOfActivity().longValue()), actData.getStartTime().longValue(),
                        actData.getStartTimezone().getName(), actData.getEndTime().longValue(), actData.getEndTimezone().getName(),
                        "complete", true, actData.getActivityType(), actData.getActivityId(), data.getMinutesOfDeep().intValue(),
                        data.getPercentOfDeep().floatValue(), data.getMinutesOfInterruptions().intValue(), 0,
                        data.getMinutesOfLight().intValue(), data.getPercentOfLight().floatValue(),
                        SleepMetricConstructor.floorMetric(data.getQuality()).intValue(), data.getMinutesOfRem().intValue(),
                        data.getPercentOfRem().floatValue(), data.getMinutesOfTossesAndTurns().intValue(), data.getMinutesOfUnknown().intValue(),
                        data.getPercentOfUnknown().floatValue(), actData.getHeartrateAverage().floatValue(), 0.0F, 0.0F,
                        actData.getActualSeconds().intValue(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                sleep = null;
            }
            return sleep;
        }
    }
}
