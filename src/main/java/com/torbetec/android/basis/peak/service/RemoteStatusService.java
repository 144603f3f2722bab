/*
 * Loads the user's status record from the server on the supplied executor and converts it into a
 * HabitPointsStatus through the injected transformer, returning a Promise. The request and the
 * conversion both run inside call(), so exceptions from either leave the same callable.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v2.Status;
import com.torbetec.android.basis.peak.data.ui.HabitPointsStatus;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.web.WebController;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteStatusService implements StatusService {
    private final ExecutorService executor;
    /**
     * Converts the server's Status response to the UI model. The same instance is used for every
     * getStatus call.
     */
    private final Transformer<Status, HabitPointsStatus> statusTransformer;

    public RemoteStatusService(ExecutorService executor, Transformer<Status, HabitPointsStatus> statusTransformer) {
        this.executor = executor;
        this.statusTransformer = statusTransformer;
    }

    @Override
    public final Promise<HabitPointsStatus> getStatus() {
        return new FutureTaskPromise(this.executor, new Callable<HabitPointsStatus>() {
            @Override
            public HabitPointsStatus call() throws IOException, AuthenticationException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                return RemoteStatusService.this.statusTransformer.transform(caller.getStatus());
            }
        });
    }
}
