/*
 * Fetches the watch's end-of-life date from the server on the supplied executor and returns it as
 * a Promise. Each call builds a new web caller, sets its flags to 2, requests the EOL record and
 * parses its end_date text with the pattern yyyy-MM-dd.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v1.EOLDate;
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

public class RemoteEOLDateService implements EndOFLifeDateService {
    private final ExecutorService executor;

    public RemoteEOLDateService(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final Promise<Date> getEndOfLifeDate() {
        return new FutureTaskPromise(this.executor, new Callable<Date>() {
            @Override
            public Date call() throws ParseException, IOException, AuthenticationException {
                WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
                caller.setFlags(2);
                EOLDate eolDate = caller.getEolDate();
                // If there is no record, the result is null rather than a failure. A malformed
                // end_date throws ParseException, which call() declares and lets propagate.
                return eolDate != null ? new SimpleDateFormat("yyyy-MM-dd").parse(eolDate.end_date) : null;
            }
        });
    }
}
