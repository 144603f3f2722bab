/*
 * Keeps the parent's sleep and exercise lookups and replaces getFeedDay with a call to the
 * combined feed-and-day-summary endpoint. It requests a date range around the target date,
 * converts the response into several ActivityFeedDay objects, and returns the one that falls on
 * the target day. When none matches, it logs a warning and returns an empty day for that date. The
 * work runs as a FutureTaskPromise on the inherited executor.
 */
package com.torbetec.android.basis.peak.service;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v1.FeedAndDaySummaryResponse;
import com.torbetec.android.basis.peak.data.transformer.FeedAndDaySummaryToActivityFeedDayTransformer;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedDay;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.WebController;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteActivityService2 extends RemoteActivityService {

    private static final String logTag = RemoteActivityService2.class.getSimpleName();

    /**
     * Converts one combined response into a collection of days, so a single request can cover more
     * than the target day.
     */
    private FeedAndDaySummaryToActivityFeedDayTransformer feedTransformer;

    public RemoteActivityService2(ExecutorService executor) {
        super(executor);
        this.feedTransformer = new FeedAndDaySummaryToActivityFeedDayTransformer();
    }

    @Override
    public final Promise<ActivityFeedDay> getFeedDay(final Date targetDate) {
        FutureTaskPromise<ActivityFeedDay> promise = null;
        try {
            promise = new FutureTaskPromise<>(executor, new Callable<ActivityFeedDay>() {
                @Override
                public ActivityFeedDay call() throws Exception {
                    WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                    caller.setFlags(2);

                    // The range is built from targetDate with the DateUtil helpers and can span
                    // more than one day, so the loop below has to find the requested day in the
                    // results.
                    Date startDate = DateUtil.startOfDay(DateUtil.previousHour(targetDate));
                    Date endDate = DateUtil.endOfDay(DateUtil.nextDay(targetDate));
                    FeedAndDaySummaryResponse response = caller.getFeedAndDaySummary(startDate, endDate);

                    // The first day for which isSameDay matches is returned, and any other days in
                    // the response are dropped.
                    for (ActivityFeedDay day : feedTransformer.transform(response)) {
                        if (DateUtil.isSameDay(targetDate, day.getDate())) {
                            return day;
                        }
                    }

                    // the response did not contain the requested day: fall back to an empty day
                    Crashlytics.log(Log.WARN, logTag, "fetchFeedForDayNewEndpoint (" + targetDate.toString() + "): result " + "" +
                            "list from " + "start = [" + startDate.toString() + "] to end = [" + endDate.toString() + "] did " +
                            "not contain results for the date given in the parameter; returning empty result");
                    // An empty day for targetDate is returned instead of null, so callers always
                    // get a day object when the request itself succeeds.
                    ActivityFeedDay day = new ActivityFeedDay(targetDate);
                    return day;
                }
            });
        } catch (Exception e) {
            // Only failures while building the promise reach this catch; those are reported and
            // null is returned.
            Crashlytics.logException(e);
            Crashlytics.log(Log.ERROR, logTag, "fetchFeedForDayNewEndpoint (" + targetDate.toString() + "): failed to execute");
        }
        return promise;
    }
}
