/*
 * Fetches job status strings, reporting an array or any Exception.
 */
package com.torbetec.android.basis.peak.service;

public interface JobStatusService {
    void getJobStatus(CompletionHandler<String[], Exception> completionHandler);
}
