/*
 * Keeps the Playground feature settings and its local workout database. Boolean toggles live in a
 * private shared-preferences file, except photo finish, which lives in the global persistent
 * store. Each setter saves the value and reports it to Tracking as a super property, an event and
 * a people property. init supplies the application Context and Bus that clearPreferences and the
 * export, import and delete methods need, so it must run before any of them. The database is a
 * Realm file in the app's files directory, opened through getRealm and upgraded by Migration.
 * Export, import and delete stop the location service around their file work when the geo
 * preference is on.
 */
package com.torbetec.android.basis.peak.manager;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.basis.peak.realm.WhitelistedApp;
import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.service.LocationService;
import com.torbetec.android.basis.peak.syncadapter.SyncAdapter;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PlaygroundManager {

    private static final String TAG = PlaygroundManager.class.getSimpleName();

    /**
     * Default returned by getLastWorkoutSyncTime when no sync time has been stored, including
     * after clearPreferences wipes the file.
     */
    private static final Date WORKOUT_DATA_EPOCH = new Date(1451606400000L); // 2016-01-01

    public static final String DISTANCE_PREF_KEY = "distance_pref_key";
    public static final String INSTANT_MESSAGE_PREF_KEY = "instant_message_pref_key";
    public static final String MEDIA_CONTROL_PREF_KEY = "media_control_pref_key";
    private static final String MANUAL_WORKOUT_PREF_KEY = "manual_workout_pref_key";
    public static final String OTHER_PREF_KEY = "other_pref_key";
    private static final String LAST_WORKOUT_SYNC_TIME_KEY = "last_workout_sync_time_key";

    private static final String PLAYGROUND_PREFS_NAME = "playground.xml";

    /**
     * Immutable, so callers cannot change it; every entry is 10 minutes, which TimeUnit turns into
     * 600000 ms.
     */
    public static final Map<String, Long> activityDurations = ImmutableMap.of(
            "run", TimeUnit.MINUTES.toMillis(10),
            "walk", TimeUnit.MINUTES.toMillis(10),
            "bike", TimeUnit.MINUTES.toMillis(10));

    public static final String REALM_NAME = "playground.realm";
    /**
     * Schema version passed to the Realm configuration, and the value Migration returns whatever
     * version it starts from.
     */
    private static final int REALM_VERSION = 11800;

    /**
     * Lazily created by getInstance and held for the life of the process.
     */
    private static PlaygroundManager instance = null;

    /**
     * Synchronized, so threads racing on the first call still share one instance; the instance is
     * unusable for context-based methods until init has been called.
     */
    @Deprecated
    public static synchronized PlaygroundManager getInstance() {
        if (instance == null) {
            instance = new PlaygroundManager();
        }
        return instance;
    }

    private PlaygroundManager() {

    }

    /**
     * Application context set by init; clearPreferences and the database file methods read it,
     * while the getters and setters below use the Context passed to them.
     */
    private Context context;
    private Bus bus;
    /**
     * Keeps the application context rather than the caller's, so an Activity passed in is not
     * retained by this long-lived object. The five flags are read once here and sent to Tracking
     * in the same order, both as super properties and as people properties.
     */
    public final void init(Context context, Bus bus) {
        this.context = context.getApplicationContext();

        boolean photoFinish = isPhotoFinishEnabled();
        boolean distanceTracking = isDistanceTrackingEnabled(this.context);

        this.bus = bus;
        this.bus.register(this);

        boolean instantMessages = isInstantMessageEnabled(this.context);
        boolean otherNotifications = isOtherNotificationEnabled(this.context);
        boolean mediaControl = isMediaControlEnabled(this.context);

        Tracking.registerSuperProperties(
                Pair.create("PhotoFinish", photoFinish),
                Pair.create("DistanceTracking", distanceTracking),
                Pair.create("InstantMessageNotification", instantMessages),
                Pair.create("OtherNotification", otherNotifications),
                Pair.create("MusicPlayer", mediaControl)
        );

        Tracking.setPeopleProperties(
                Pair.create("PhotoFinish", photoFinish),
                Pair.create("DistanceTracking", distanceTracking),
                Pair.create("InstantMessageNotification", instantMessages),
                Pair.create("OtherNotification", otherNotifications),
                Pair.create("MusicPlayer", mediaControl)
        );

        Log.info(TAG, "PlaygroundManager initialized");
    }

    public void login() {
    }

    /**
     * Clears only the Playground preferences file and the Realm file; the photo finish flag is
     * stored in the global persistent store and survives this call.
     */
    public final void clearPreferences() {
        context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
        deleteDatabase();
    }

    /**
     * Static and independent of init, because it reads the global persistent store instead of the
     * Playground preferences file.
     */
    public static boolean isPhotoFinishEnabled() {
        return Global.INSTANCE.persistent.isSelfiePrefEnabled();
    }

    /**
     * Only the photo finish setter writes outside the Playground preferences file, so
     * clearPreferences leaves this value untouched.
     */
    public static void setPhotoFinishEnabled(boolean enabled) {
        Global.INSTANCE.persistent.setSelfiePrefEnabled(enabled);

        Tracking.registerSuperProperties(Pair.create("PhotoFinish", enabled));
        Tracking.trackEvent("PhotoFinish");
        Tracking.setPeopleProperties(Pair.create("PhotoFinish", enabled));
    }

    /**
     * Defaults to false when the key is missing, as every boolean getter in this class does.
     */
    public final boolean isDistanceTrackingEnabled(Context context) {
        return context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(DISTANCE_PREF_KEY, false);
    }

    public final void setDistanceTrackingEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(DISTANCE_PREF_KEY, enabled).apply();

        Tracking.registerSuperProperties(Pair.create("DistanceTracking", enabled));
        Tracking.trackEvent("DistanceTracking");
        Tracking.setPeopleProperties(Pair.create("DistanceTracking", enabled));
    }

    public final boolean isInstantMessageEnabled(Context context) {
        return context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(INSTANT_MESSAGE_PREF_KEY, false);
    }

    /**
     * The Playground preference stores the requested value. The watch notification flag is set to
     * that value only when the notification listener is enabled, and is otherwise forced to false,
     * so the two can disagree.
     */
    public final void setInstantMessageEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(INSTANT_MESSAGE_PREF_KEY, enabled).apply();

        if (NotifyUtil.isNotificationListenerEnabled(context)) {
            Global.INSTANCE.persistent.setWatchNotificationsInstantMessages(enabled);
        } else {
            Global.INSTANCE.persistent.setWatchNotificationsInstantMessages(false);
        }

        Tracking.registerSuperProperties(Pair.create("InstantMessageNotification", enabled));
        Tracking.trackEvent("InstantMessageNotification");
        Tracking.setPeopleProperties(Pair.create("InstantMessageNotification", enabled));
    }

    public final boolean isMediaControlEnabled(Context context) {
        return context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(MEDIA_CONTROL_PREF_KEY, false);
    }

    public final void setMediaControlEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(MEDIA_CONTROL_PREF_KEY, enabled).apply();

        Tracking.registerSuperProperties(Pair.create("MusicPlayer", enabled));
        Tracking.trackEvent("MusicPlayer");
        Tracking.setPeopleProperties(Pair.create("MusicPlayer", enabled));
    }

    public final boolean isManualWorkoutEnabled(Context context) {
        return context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(MANUAL_WORKOUT_PREF_KEY, false);
    }

    /**
     * Besides the preference, this turns automatic sync on or off for the data-sync provider on an
     * account built from the stored email.
     */
    public final void setManualWorkoutEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(MANUAL_WORKOUT_PREF_KEY, enabled).apply();

        Tracking.registerSuperProperties(Pair.create("PlaygroundWorkoutsEnabled", enabled));
        Tracking.trackEvent("PlaygroundWorkoutsEnabled");
        Tracking.setPeopleProperties(Pair.create("PlaygroundWorkoutsEnabled", enabled));

        // The account is rebuilt from the current email on each call, so the sync setting follows
        // whichever user is stored at that moment.
        Account account = new Account(Global.INSTANCE.persistent.getEmail(), "com.torbetec");
        ContentResolver.setSyncAutomatically(account, "com.torbetec.android.datasync.provider", enabled);
        if (enabled) {
            // do an immediate sync
            SyncAdapter.requestDataSync();
        }
    }

    public final boolean isOtherNotificationEnabled(Context context) {
        return context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(OTHER_PREF_KEY, false);
    }

    /**
     * Follows the same pattern as setInstantMessageEnabled: the watch flag for other notifications
     * is true only if the listener is enabled as well.
     */
    public final void setOtherNotificationEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(OTHER_PREF_KEY, enabled).apply();

        if (NotifyUtil.isNotificationListenerEnabled(context)) {
            Global.INSTANCE.persistent.setWatchNotificationsOthers(enabled);
        } else {
            Global.INSTANCE.persistent.setWatchNotificationsOthers(false);
        }

        Tracking.registerSuperProperties(Pair.create("OtherNotification", enabled));
        Tracking.trackEvent("OtherNotification");
        Tracking.setPeopleProperties(Pair.create("OtherNotification", enabled));
    }

    public final void setLastWorkoutSyncTime(Context context, long time) {
        context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putLong(LAST_WORKOUT_SYNC_TIME_KEY, time)
                .apply();
    }

    /**
     * Returns milliseconds since the Unix epoch, falling back to WORKOUT_DATA_EPOCH when nothing
     * has been stored.
     */
    public final long getLastWorkoutSyncTime(Context context) {
        return context.getSharedPreferences(PLAYGROUND_PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(LAST_WORKOUT_SYNC_TIME_KEY, WORKOUT_DATA_EPOCH.getTime());
    }

    /**
     * Static and usable before init. Each call builds a fresh configuration with the same name,
     * schema version and a new Migration, so every caller opens the same file under the same
     * upgrade rules.
     */
    public static Realm getRealm(Context context) {
        return Realm.getInstance(new RealmConfiguration.Builder(context)
                .name(REALM_NAME)
                .schemaVersion(REALM_VERSION)
                .migration(new Migration())
                .build());
    }

    /**
     * Copies the Realm file to a content URI chosen by the caller. Failures surface as exceptions
     * rather than a return value.
     */
    public final void exportDatabase(Uri uri) throws IOException {
        // The location service is stopped only while the geo preference is on, and the finally
        // block below restarts it under the same check.
        if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
            Intent intent = new Intent(context, LocationService.class);
            context.stopService(intent);
        }

        try {
            File sharedFile = new File(context.getFilesDir(), REALM_NAME);

            // If nothing has been written to the database yet, this throws IllegalStateException
            // before any output is opened.
            if (!sharedFile.exists()) {
                throw new IllegalStateException("No DB file to export");
            }

            // Opened in "w" mode. A null stream from the resolver becomes an
            // IllegalArgumentException.
            OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "w");
            if (outputStream == null) {
                throw new IllegalArgumentException("Unable to write to uri: " + uri);
            }

            try {
                Files.copy(sharedFile, outputStream);
            } finally {
                outputStream.close();
            }
        } finally {
            // Runs whether the copy succeeded or threw. The preference is read again here, so a
            // change made during the copy decides whether the service is restarted.
            if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
                LocationService.startIfPermitted(context);
            }
        }
    }

    /**
     * Replaces the local Realm file with the bytes read from the URI, with the same stop and
     * restart of the location service as exportDatabase.
     */
    public final void importDatabase(Uri uri) throws IOException {
        if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
            Intent intent = new Intent(context, LocationService.class);
            context.stopService(intent);
        }

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IllegalArgumentException("Unable to read uri: " + uri);
            }

            try {
                File sharedFile = new File(context.getFilesDir(), REALM_NAME);
                // FileOutputStream truncates the existing file, so a copy that fails partway
                // leaves a partial database behind. The nested finally blocks close the output
                // first and then the input.
                OutputStream outputStream = new FileOutputStream(sharedFile);
                try {
                    ByteStreams.copy(inputStream, outputStream);
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } finally {
            if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
                LocationService.startIfPermitted(context);
            }
        }
    }

    /**
     * Unlike export and import, this has no try/finally, so the service is restarted only if the
     * steps before it return normally.
     */
    public final void deleteDatabase() {
        if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
            Intent intent = new Intent(context, LocationService.class);
            context.stopService(intent);
        }
        // Same path as getRealm and export use: the files directory plus REALM_NAME.
        File sharedFile = new File(context.getFilesDir(), REALM_NAME);
        sharedFile.delete();
        if (Global.INSTANCE.persistent.isGeoPrefEnabled()) {
            LocationService.startIfPermitted(context);
        }
    }

    /**
     * Upgrades run in sequence, each block raising version so the next block also applies.
     * Starting from 0, both blocks run; starting from 11300, only the Workout block runs; any
     * other version (for example 11800) runs neither. The result is REALM_VERSION in every case.
     */
    public static class Migration implements RealmMigration {
        @Override
        public long execute(Realm realm, long version) {
            // Adds the packageName column to WhitelistedApp, then sets version to 11300 so the
            // following block runs in the same call.
            if (version == 0) {
                Table table = realm.getTable(WhitelistedApp.class);
                table.addColumn(ColumnType.STRING, "packageName");

                version = 11300;
            }

            // Builds the Workout table's columns on a table that has none of them yet, so running
            // this against a newer schema would add duplicate columns.
            if (version == 11300) {
                Table workoutTable = realm.getTable(Workout.class);
                workoutTable.addColumn(ColumnType.INTEGER, "day");
                workoutTable.addColumn(ColumnType.STRING, "name");
                workoutTable.addColumn(ColumnType.STRING, "description");
                workoutTable.addColumn(ColumnType.DATE, "startTime");
                workoutTable.addColumn(ColumnType.DATE, "endTime");
                workoutTable.addColumn(ColumnType.STRING, "startTimeZone");
                workoutTable.addColumn(ColumnType.STRING, "endTimeZone");
                workoutTable.addColumn(ColumnType.STRING, "type");
                workoutTable.addColumn(ColumnType.FLOAT, "calories");
                workoutTable.addColumn(ColumnType.FLOAT, "avgHeartRate");
                workoutTable.addColumn(ColumnType.INTEGER, "steps");
                workoutTable.addColumn(ColumnType.BOOLEAN, "deleted");
                workoutTable.addColumn(ColumnType.INTEGER, "source");
                workoutTable.addColumn(ColumnType.DATE, "createDate");
                workoutTable.addColumn(ColumnType.DATE, "updateDate");
                workoutTable.addColumn(ColumnType.STRING, "activityId");
                workoutTable.addColumn(ColumnType.DATE, "serverUpdateDate");
                // addColumn returns the new column's index, which is needed for the search index
                // on id. The id column is also set as primary key.
                long i = workoutTable.addColumn(ColumnType.STRING, "id");
                workoutTable.setPrimaryKey("id");
                workoutTable.addSearchIndex(i);
            }

            // Returns the target version rather than the local variable, so Realm records the
            // schema as current after any path through the method.
            return REALM_VERSION;
        }
    }
}
