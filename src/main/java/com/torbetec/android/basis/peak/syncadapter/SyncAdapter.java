/*
 * Runs a two-way sync of workouts between the server and the local Realm database, but only while
 * manual workouts are enabled. onPerformSync downloads the workouts in the window from the last
 * sync time to now. It inserts each one, or replaces the local copy unless the local copy has a
 * later update date. It then uploads those conflicting local copies, plus other local workouts
 * updated in the window, and stores the records the server returns. All local writes share one
 * Realm transaction that commits only after the upload succeeds, and the stored sync time moves
 * forward only after that commit. The static request methods ask the system to schedule this sync
 * for the account named by the stored email.
 */
package com.torbetec.android.basis.peak.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.api.v1.WorkoutContainer;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.Workout;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.WebExceptions;
import com.torbetec.android.core.Log;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {


    private final static String logTag = SyncAdapter.class.getSimpleName();
    /**
     * Filled in by the object graph in the constructor; onPerformSync dereferences it, so
     * injection must finish before any sync runs.
     */
    @Inject PlaygroundManager playgroundManager;


    /**
     * The superclass always receives true whatever autoInitialize holds, and the application's
     * object graph injects the fields before the constructor returns.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, true);
        ((BasisApplication) context.getApplicationContext()).getObjectGraph().inject(this);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Any exception escaping the body is logged, reported to Crashlytics and flagged as a
        // database error instead of reaching the sync framework.
        try {
            Context context = getContext();

            // With manual workouts disabled the method returns without touching the database, the
            // sync time or the result counters.
            if (playgroundManager.isManualWorkoutEnabled(context)) {
                long lastSyncTime = playgroundManager.getLastWorkoutSyncTime(context);
                long endSyncTime = System.currentTimeMillis();
                // Truncates to a whole second, e.g. 1234567 ms becomes 1234000 ms; this value is
                // both the window end and the next stored sync time.
                endSyncTime -= endSyncTime % 1000;

                // Syncs closer than a minute apart are deferred: last 10:00:30 and now 10:01:10
                // gives 40 s, under 60 s, so the framework is asked to wait 60 seconds.
                if (endSyncTime - lastSyncTime < TimeUnit.MINUTES.toMillis(1)) {
                    syncResult.delayUntil = TimeUnit.MINUTES.toSeconds(1);
                } else {
                    WebController.Caller webCaller = Global.INSTANCE.web.newCallerWithFlags(2);

                    // Download from server
                    List<Workout> serverWorkouts;
                    try {
                        // If this download throws IOException, the pass ends before the Realm is
                        // opened, so the database and the stored sync time stay unchanged.
                        serverWorkouts = webCaller.getWorkouts(
                                lastSyncTime, endSyncTime).workouts;
                    } catch (final IOException e) {
                        syncResult.stats.numIoExceptions++;
                        Log.warn(logTag, null, e);
                        return;
                    }

                    // Holds the IDs of the downloaded workouts so the upload step can skip local
                    // records that this pass already handled.
                    Set<String> serverWorkoutIds = new HashSet<>(serverWorkouts.size());

                    // Conflict resolution
                    Realm realm = PlaygroundManager.getRealm(context);
                    try {
                        int numInserts = 0;
                        int numUpdates = 0;
                        int numConflicts = 0;

                        // One transaction covers every insert, replacement and server-returned
                        // record; a failed upload cancels it, so a pass either applies everything
                        // or nothing.
                        realm.beginTransaction();

                        // Fetch local copy of records in the server
                        Map<String, Workout> localWorkoutMap;
                        // An empty download would leave the OR query with no conditions, so an
                        // empty map stands in for the lookup.
                        if (serverWorkouts.size() == 0) {
                            localWorkoutMap = Collections.emptyMap();
                        } else {
                            RealmQuery<Workout> localWorkoutQuery =
                                    realm.where(Workout.class);

                            // Builds id == a OR id == b ...; or() goes only between conditions,
                            // never before the first one.
                            boolean first = true;
                            for (Workout workout : serverWorkouts) {
                                if (first) {
                                    first = false;
                                } else {
                                    localWorkoutQuery.or();
                                }
                                String serverId = workout.getId();

                                localWorkoutQuery.equalTo("id", serverId);
                                serverWorkoutIds.add(serverId);
                            }

                            RealmResults<Workout> localWorkouts =
                                    localWorkoutQuery.findAll();
                            localWorkoutMap = new HashMap<>(localWorkouts.size());
                            for (Workout localWorkout : localWorkouts) {
                                localWorkoutMap.put(localWorkout.getId(), localWorkout);
                            }
                        }


                        // Resolve conflicts and prepare server update
                        List<Workout> serverUpdateWorkouts = new ArrayList<>();
                        for (Workout serverWorkout : serverWorkouts) {
                            boolean serverNative = TextUtils.isEmpty(
                                    serverWorkout.getActivityId());
                            // A workout with no activity ID gets source 0 and any other gets 1;
                            // the upload results below get the same rule.
                            serverWorkout.setSource(serverNative ? 0 : 1);

                            Workout localCopy = localWorkoutMap.get(serverWorkout.getId());
                            // If there is no local copy, the server workout is inserted. If the
                            // local update date is strictly later, the local copy is kept and
                            // queued for upload as a conflict. If the dates are equal or the local
                            // one is older, the server copy replaces it.
                            if (localCopy == null) {
                                // Workout not yet exist
                                realm.copyToRealm(serverWorkout);
                                numInserts++;
                            } else if (localCopy.getUpdateDate().after(
                                    serverWorkout.getUpdateDate())) {
                                // Conflict
                                serverUpdateWorkouts.add(localCopy);
                                numConflicts++;
                            } else {
                                // Get the newer server copy
                                localCopy.removeFromRealm();
                                realm.copyToRealm(serverWorkout);
                                numUpdates++;
                            }
                        }

                        // Push conflicts and local changes to the server
                        final int conflictCount = serverUpdateWorkouts.size();
                        Log.info(logTag, "Num of conflict uploads: " + conflictCount);
                        int nonConflictCount = 0;
                        {
                            RealmQuery<Workout> query =
                                    realm.where(Workout.class);
                            // Local workouts updated inside the sync window are queued too, unless
                            // their ID came down in this pass; those were already replaced or
                            // queued above.
                            query.between("updateDate", new Date(lastSyncTime),
                                    new Date(endSyncTime));
                            RealmResults<Workout> localWorkouts = query.findAll();
                            if (localWorkouts.size() > 0) {
                                for (Workout workout : localWorkouts) {
                                    if (!serverWorkoutIds.contains(workout.getId())) {
                                        serverUpdateWorkouts.add(workout);
                                        nonConflictCount++;
                                    }
                                }
                            }
                        }
                        Log.info(logTag, "Num of non-conflict uploads: " +
                                nonConflictCount);

                        // With nothing queued, no request is made and the transaction still
                        // commits.
                        if (serverUpdateWorkouts.size() > 0) {
                            try {
                                WorkoutContainer container = new WorkoutContainer();
                                container.workouts = serverUpdateWorkouts;
                                WorkoutContainer updatedContainer =
                                        webCaller.saveWorkouts(container);

                                int numUploaded = 0;
                                // Only returned records with a non-null, non-zero server update
                                // date are written back, inserting or overwriting by primary key.
                                for (Workout workout : updatedContainer.workouts) {
                                    if (workout.getServerUpdateDate() != null &&
                                            workout.getServerUpdateDate().getTime() !=
                                            0) {
                                        boolean serverNative =
                                                TextUtils.isEmpty(workout.getActivityId());
                                        workout.setSource(serverNative ? 0 : 1);

                                        realm.copyToRealmOrUpdate(workout);
                                        numUploaded++;
                                    }
                                }

                                Log.info(logTag, "Num of records updated by server: " +
                                        numUploaded);
                            } catch (WebExceptions.BasisHttpResponseException e) {
                                // A 400 response marks a database error and logs every queued
                                // workout to both logs; any other status counts as an IO
                                // exception.
                                if (e.getStatusCode() == 400) {
                                    syncResult.databaseError = true;

                                    for (Workout workout : serverUpdateWorkouts) {
                                        String workoutString = workout.toString();
                                        Log.warn(logTag, workoutString);
                                        Crashlytics.log(workoutString);
                                    }
                                    Crashlytics.logException(e);
                                    Log.error(logTag, null, e);
                                } else {
                                    syncResult.stats.numIoExceptions++;
                                    Log.warn(logTag, null, e);
                                }
                                // Cancelling discards this pass's inserts and replacements and
                                // keeps the old sync time, so the next run downloads the same
                                // window again.
                                realm.cancelTransaction();
                                return;
                            } catch (final IOException e) {
                                syncResult.stats.numIoExceptions++;
                                Log.warn(logTag, null, e);
                                realm.cancelTransaction();
                                return;
                            }
                        }

                        realm.commitTransaction();

                        // Moved forward only after a successful commit; the next download window
                        // starts at this end time.
                        playgroundManager.setLastWorkoutSyncTime(context, endSyncTime);
                        syncResult.stats.numInserts += numInserts;
                        syncResult.stats.numUpdates += numUpdates;
                        // Conflicts are reported as skipped entries because the server copy was
                        // not applied locally.
                        syncResult.stats.numSkippedEntries += numConflicts;
                        Log.info(logTag, syncResult.toString());
                    } finally {
                        // Runs on every exit, including the early returns after a failed upload.
                        if (realm != null) {
                            realm.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(logTag, null, e);
            Crashlytics.logException(e);
            syncResult.databaseError = true;
        }
    }



    /**
     * Asks for a normal sync, with no extras, on the datasync provider for the account whose name
     * is the stored email and whose type is "com.torbetec".
     */
    public static void requestDataSync() {
        final Account account = new Account(
                Global.INSTANCE.persistent.getEmail(),
                "com.torbetec");
        final Bundle extras = new Bundle();
        ContentResolver.requestSync(
                account,
                "com.torbetec.android.datasync.provider",
                extras);
    }


    public static void requestForcedSync() {
        final Account account = new Account(
                Global.INSTANCE.persistent.getEmail(),
                "com.torbetec");
        final Bundle extras = new Bundle();
        // The manual and expedited flags ask the system to run the sync at once instead of waiting
        // for its usual schedule.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                account,
                "com.torbetec.android.datasync.provider",
                extras);
    }
}
