// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

/**
 * The Google Fit APIs. The stand-in keeps what is inserted (data sets, sessions) in memory for the
 * life of the process and answers reads from it.
 */
public class Fitness {
    public static final Api<Api.ApiOptions.NoOptions> SESSIONS_API = new Api<>("Fitness.SESSIONS_API");
    public static final SessionsApi SessionsApi = FitnessStore.INSTANCE;
    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API");
    public static final HistoryApi HistoryApi = FitnessStore.INSTANCE;
    public static final Api<Api.ApiOptions.NoOptions> CONFIG_API = new Api<>("Fitness.CONFIG_API");
    public static final ConfigApi ConfigApi = FitnessStore.INSTANCE;

    Fitness() {
    }
}
