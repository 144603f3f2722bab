/*
 * Requests the current sleep states from the server on the supplied executor and reports them
 * through an optional CompletionHandler.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.web.WebController;

import java.util.concurrent.ExecutorService;

public class RemoteJobStatusService implements JobStatusService {
    private final ExecutorService executor;

    public RemoteJobStatusService(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final void getJobStatus(final CompletionHandler<String[], Exception> handler) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                WebController.Caller caller = Global.INSTANCE.web.newCaller();
                caller.setFlags(2);
                // Any exception from the request, checked or runtime, goes to onError. With a null
                // handler, both the result and any failure are dropped.
                try {
                    String[] sleepStates = caller.getSleepStates();
                    if (handler != null) {
                        handler.onResult(sleepStates);
                    }
                } catch (Exception exception) {
                    if (handler != null) {
                        handler.onError(exception);
                    }
                }
            }
        });
    }
}
