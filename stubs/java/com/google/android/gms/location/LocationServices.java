// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The location APIs. The stand-in has no location source of its own: a fix comes from
 * {@link #pushLocation(Location)} and goes to every listener registered through a connected
 * client.
 */
public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationStandIn();

    LocationServices() {
    }

    /**
     * Stand-in hook (a test or start script's location source): delivers the fix to the
     * registered listeners on the main thread, at once when called there.
     */
    public static void pushLocation(Location location) {
        ((FusedLocationStandIn) FusedLocationApi).deliver(location);
    }

    private static final class FusedLocationStandIn implements FusedLocationProviderApi {
        private final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<>();

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }

        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            checkConnected(client);
            listeners.put(listener, client);
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            checkConnected(client);
            listeners.remove(listener);
            return PendingResults.immediatePendingResult(new Status(0));
        }

        void deliver(final Location location) {
            final List<LocationListener> targets = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<LocationListener, GoogleApiClient> entry : listeners.entrySet()) {
                    // a disconnected client's requests are dropped
                    if (entry.getValue().isConnected()) {
                        targets.add(entry.getKey());
                    }
                }
            }
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    for (LocationListener listener : targets) {
                        listener.onLocationChanged(location);
                    }
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                delivery.run();
            } else {
                new Handler(Looper.getMainLooper()).post(delivery);
            }
        }
    }
}
