/*
 * Records the device's location into a Realm store while the service is started. startIfPermitted
 * starts it only when a location permission is held. onCreate builds the Play services client, a
 * balanced-power request and a Realm; onStartCommand connects the client, onConnected subscribes
 * to fused updates, and onLocationChanged writes each update as a row. onDestroy unsubscribes,
 * disconnects and closes the Realm.
 */
package com.torbetec.android.basis.peak.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.util.PermissionsUtil;
import com.torbetec.android.core.Log;

import io.realm.Realm;

import java.util.concurrent.TimeUnit;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String tag = LocationService.class.getSimpleName();

    /**
     * Five minutes is 300000 ms, the wanted interval. The fastest interval set in onCreate still
     * lets updates arrive as often as once a minute.
     */
    private static long updateInterval = TimeUnit.MINUTES.toMillis(5);

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Realm realm;

    /**
     * Either fine or coarse permission is enough. The result tells the caller whether startService
     * was issued; false means nothing was started.
     */
    public static boolean startIfPermitted(Context context) {
        boolean started;
        if (PermissionsUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionsUtil.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            started = true;
            context.startService(new Intent(context, LocationService.class));
        } else {
            started = false;
        }
        return started;
    }

    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        buildApiClient();

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(60000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        realm = PlaygroundManager.getRealm(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new StringBuilder("onStartCommand: ").append(intent);
        // Skips connect when an earlier start command already connected the client or is still
        // connecting. START_STICKY makes the system restart a killed service and call this again
        // with a null intent, so the client reconnects.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Updates are removed only while connected, since the fused API needs a connected client.
        // disconnect also drops a connection still in progress.
        boolean connected = apiClient.isConnected();
        if (connected || apiClient.isConnecting()) {
            if (connected) {
                stopLocationUpdates();
            }
            apiClient.disconnect();
        }
        realm.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Each fix becomes one new row in its own transaction, stamped with the time of delivery
        // rather than the fix's own time. For example, a fix at latitude 52.1, longitude 4.3
        // stores those two values plus the current milliseconds.
        realm.beginTransaction();

        com.torbetec.android.basis.peak.realm.Location realmLocation = realm.createObject(com.torbetec.android.basis.peak.realm.Location.class);
        realmLocation.setTimeStamp(System.currentTimeMillis());
        realmLocation.setLongitude(location.getLongitude());
        realmLocation.setLatitude(location.getLatitude());

        realm.commitTransaction();
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // Permission is checked again because it can be revoked after the service starts. Without
        // it, no updates are requested and the stored geo preference is turned off.
        if (PermissionsUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionsUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else {
            Global.INSTANCE.persistent.setGeoPrefEnabled(false);
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        Log.error(tag, "Google API client connection suspended. Cause:" + cause);
        // Updates are removed on suspension if still connected; a later onConnected requests them again.
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        new StringBuilder("onConnectionFailed: ").append(result);
    }
}
