/*
 * Bound service whose binder comes from an Authenticator built in onCreate, which the service
 * lifecycle runs before onBind.
 */
package com.torbetec.android.basis.peak.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torbetec.android.basis.peak.Authenticator;

public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
