/*
 * Contract for loading a MetricsSummary for a given date asynchronously, returned as a Promise.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.data.ui.MetricsSummary;
import com.torbetec.android.basis.peak.util.Promise;

import java.util.Date;

public interface SummaryService {
    Promise<MetricsSummary> getSummary(Date date);
}
