/*
 * Contract for chart data over a date range, returned either as a Promise or through a callback
 * that gets an IOException on error.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.data.WebChartData;

import java.io.IOException;
import java.util.Date;

public interface ChartDataService {
    Promise<WebChartData> getChartData(Date from, Date to);

    void getChartDataAsync(Date from, Date to, CompletionHandler<WebChartData, IOException> completionHandler);
}
