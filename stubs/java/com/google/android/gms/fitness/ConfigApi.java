// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Fit settings of the app. */
public interface ConfigApi {
    /** Revokes the app's access to Google Fit. */
    PendingResult<Status> disableFit(GoogleApiClient client);
}
