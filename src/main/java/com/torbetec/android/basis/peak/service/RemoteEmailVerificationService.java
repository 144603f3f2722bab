/*
 * Asks the server whether an email address is still available and reports the answer through a
 * CompletionHandler. The request runs on the supplied executor, not on the calling thread.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.web.WebController;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class RemoteEmailVerificationService implements EmailVerificationService {
    private final ExecutorService executor;

    public RemoteEmailVerificationService(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final void verifyEmail(final String email, final CompletionHandler<Boolean, IOException> handler) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                WebController.Caller caller = Global.INSTANCE.web.newCaller();
                caller.setFlags(2);
                // The availability answer is boxed and passed to onResult.
                try {
                    handler.onResult(Boolean.valueOf(caller.isEmailAvailable(email)));
                } catch (IOException exception) {
                    handler.onError(exception);
                } catch (AuthenticationException exception) {
                    // AuthenticationException is wrapped in an IOException, so the handler, which
                    // is typed to IOException, receives both checked failures as one error type.
                    handler.onError(new IOException(exception));
                }
            }
        });
    }
}
