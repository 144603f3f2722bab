/*
 * Fetches the activity highlight for one calendar day from the server on the supplied executor and
 * returns it as a Promise of the UI type. The date is formatted as yyyy-MM-dd text for the
 * request. The Highlight response is passed unchanged, null or not, to the injected transformer.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v2.Highlight;
import com.torbetec.android.basis.peak.data.ui.ActivityHighlight;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.basis.peak.web.WebController;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteHighlightService implements HighlightService {
    private ExecutorService executor;
    private final Transformer<Highlight, ActivityHighlight> highlightTransformer;

    public RemoteHighlightService(ExecutorService executor, Transformer<Highlight, ActivityHighlight> highlightTransformer) {
        this.executor = executor;
        this.highlightTransformer = highlightTransformer;
    }

    @Override
    public final Promise<ActivityHighlight> getHighlight(final Date date) {
        return new FutureTaskPromise(this.executor, new Callable<ActivityHighlight>() {
            @Override
            public ActivityHighlight call() throws IOException, AuthenticationException {
                // A new SimpleDateFormat is made for each call. It uses the device's default time
                // zone, so the day sent is the local day of date.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                WebController.Caller caller = Global.INSTANCE.web.newCaller();
                caller.setFlags(2);
                Highlight activityHighlight = caller.getHighlight(df.format(date));
                return RemoteHighlightService.this.highlightTransformer.transform(activityHighlight);
            }
        });
    }
}
