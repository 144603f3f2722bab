// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.fitness;

/** Names of activities, as used by sessions and activity segments. */
public class FitnessActivities {
    public static final String BIKING = "biking";
    public static final String OTHER = "other";
    public static final String RUNNING = "running";
    public static final String SLEEP = "sleep";
    public static final String SLEEP_DEEP = "sleep.deep";
    public static final String SLEEP_LIGHT = "sleep.light";
    public static final String SLEEP_REM = "sleep.rem";
    public static final String UNKNOWN = "unknown";
    public static final String WALKING = "walking";
}
