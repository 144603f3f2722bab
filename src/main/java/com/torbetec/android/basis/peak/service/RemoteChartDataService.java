/*
 * Fetches chart data for a date range from the web API on the given executor. getChartDataAsync
 * reports through a CompletionHandler, and getChartData returns a FutureTaskPromise. Both convert
 * the dates to whole seconds before calling the API.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebChartData;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteChartDataService implements ChartDataService {
    private ExecutorService executor;

    public RemoteChartDataService(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final void getChartDataAsync(final Date startDate, final Date endDate, final CompletionHandler<WebChartData, IOException> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebController.Caller caller = Global.INSTANCE.web.newCaller();
                    // Millisecond timestamps are divided by 1000, which drops the fractional part;
                    // for example, 1500 ms becomes 1 second.
                    WebChartData webChartData = caller.getChartData(startDate.getTime() / 1000, endDate.getTime() / 1000);
                    handler.onResult(webChartData);
                } catch (IOException e) {
                    handler.onError(e);
                } catch (AuthenticationException e) {
                    handler.onError(new IOException(e));
                }
            }
        });
    }

    @Override
    public final Promise<WebChartData> getChartData(final Date startDate, final Date endDate) {
        // There is no surrounding try here, so an exception from constructing the promise reaches
        // the caller instead of producing a null result.
        return new FutureTaskPromise<>(executor, new Callable<WebChartData>() {
            @Override
            public WebChartData call() throws Exception {
                WebController.Caller caller = Global.INSTANCE.web.newCaller();
                return caller.getChartData(startDate.getTime() / 1000, endDate.getTime() / 1000);
            }
        });
    }
}
