/*
 * Fetches the user information record from the server on the supplied executor and returns the
 * WebUserInfo unchanged as a Promise. It builds its caller with newCaller and sets flags to 2
 * before the request.
 */
package com.torbetec.android.basis.peak.service;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.util.FutureTaskPromise;
import com.torbetec.android.basis.peak.util.Promise;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class RemoteUserService implements UserService {
    private final ExecutorService executor;

    public RemoteUserService(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final Promise<WebUserInfo> getUserInfo() {
        return new FutureTaskPromise(this.executor, new Callable<WebUserInfo>() {
            @Override
            public WebUserInfo call() throws IOException, AuthenticationException {
                WebController webController = Global.INSTANCE.web;
                WebController.Caller caller = webController.newCaller();
                caller.setFlags(2);
                return caller.getUserInfo();
            }
        });
    }
}
