/*
 * Fetches the daily metrics summary for a date on the supplied executor. It builds a
 * MetricsSummary from the response's date, calories, steps and resting heart rate, and returns it
 * as a Promise.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v2.MetricsSummaryResponse;
import com.torbetec.android.basis.peak.data.ui.MetricsSummary;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.WebController;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteSummaryService implements SummaryService {
    private final ExecutorService executor;

    public RemoteSummaryService(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final Promise<MetricsSummary> getSummary(final Date date) {
        return new FutureTaskPromise(this.executor, new Callable<MetricsSummary>() {
            @Override
            public MetricsSummary call() throws ParseException, IOException, AuthenticationException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                MetricsSummaryResponse response = caller.getMetricsSummary(date);
                // The response date arrives as yyyy-MM-dd text and is parsed back into a Date at
                // local midnight. Text in any other form throws ParseException out of call().
                return new MetricsSummary(new SimpleDateFormat("yyyy-MM-dd").parse(response.content.date), response.content.calories, response.content.steps, response.content.resting_heart_rate);
            }
        });
    }
}
