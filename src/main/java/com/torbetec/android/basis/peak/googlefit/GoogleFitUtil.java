/*
 * Wraps Google Fit access and its related analytics calls as static helpers. buildClient creates
 * the API client, and readCurrentWeight needs that client connected for its blocking history
 * query. A weight read this way can be handed to updateWeight, which saves it locally, pushes it
 * to the user's server profile and announces success on an Otto bus. requestDistance runs no query
 * itself; it packs an exercise's time window and an id into an intent and hands the work to
 * GoogleFitIntegrationService.
 */
package com.torbetec.android.basis.peak.googlefit;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Pair;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.data.ui.ActivityFeedExercise;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.WeightUtil;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.UserProfile;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.auth.AuthenticationException;
import org.joda.time.DateTime;

public class GoogleFitUtil {
    private static final String TAG = GoogleFitUtil.class.getSimpleName();

    /**
     * Registers the history, config and sessions APIs plus write scopes for location, activity and
     * body data. Either listener may be null and is then not attached. The returned client is not
     * connected yet, so callers must connect it before passing it to readCurrentWeight.
     */
    public static GoogleApiClient buildClient(final Context ctx, final GoogleApiClient.ConnectionCallbacks callbacks, final GoogleApiClient.OnConnectionFailedListener onFailure) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.CONFIG_API)
                .addApi(Fitness.SESSIONS_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"));

        if (callbacks != null) {
            builder.addConnectionCallbacks(callbacks);
        }
        if (onFailure != null) {
            builder.addOnConnectionFailedListener(onFailure);
        }

        return builder.build();
    }

    /**
     * Sends a single event that reports the same flag under every key, so enabling marks all data
     * categories as on at once.
     */
    public static void trackGoogleFitEnable(boolean enable) {
        Tracking.trackEventPairs("GoogleFitEnable",
                Pair.create("Enabled", enable),
                Pair.create("calories", enable),
                Pair.create("HR", enable),
                Pair.create("sleep", enable),
                Pair.create("steps", enable),
                Pair.create("workouts", enable));
    }

    /**
     * Registers the flag as a super property, whereas trackGoogleFitSetting stores the same flag
     * as a people property.
     */
    public static void trackGoogleFitEvent(boolean enable) {
        Tracking.registerSuperProperties(Pair.create("GoogleFit", enable));
    }

    public static void trackGoogleFitSetting(boolean enable) {
        Tracking.setPeopleProperties(Pair.create("GoogleFit", enable));
    }

    /**
     * Returns the first weight value of the first returned data set. It returns -1 when the read
     * fails, times out or finds no data, so callers must treat a negative result as no weight.
     */
    public static float readCurrentWeight(GoogleApiClient googleClient) {
        DateTime startTime = new DateTime(2014, 11, 1, 0, 0);
        long endTimemillis = System.currentTimeMillis();

        // The window runs from a fixed start up to now and asks for at most one weight data point.
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .setTimeRange(startTime.getMillis(), endTimemillis, TimeUnit.MILLISECONDS)
                .read(DataType.TYPE_WEIGHT)
                .setLimit(1)
                .build();

        // await blocks the calling thread for up to one minute, so this must not run on the main
        // thread. A timeout comes back as a result with an unsuccessful status and falls through
        // to -1.
        DataReadResult dataReadResult =
                Fitness.HistoryApi.readData(googleClient, readRequest)
                        .await(1L, TimeUnit.MINUTES);

        if (dataReadResult.getStatus().isSuccess()) {
            if (dataReadResult.getDataSets().size() > 0) {
                DataSet weightSet = dataReadResult.getDataSets().get(0);
                if (weightSet.getDataPoints().size() > 0) {
                    DataPoint dp = weightSet.getDataPoints().get(0);
                    float currentWeight = dp.getValue(Field.FIELD_WEIGHT).asFloat();
                    new StringBuilder("currentWeight: ").append(currentWeight);
                    return currentWeight;
                }
            }
        }

        return -1f;
    }

    /**
     * Saves the weight locally first, whatever happens afterwards, and uploads only when the
     * converted value lies in range. The bus event is posted only after updateProfile returns
     * without an exception.
     */
    public static void updateWeight(float weight, Bus bus) {
        Global.INSTANCE.persistent.setGoogleFitWeight(weight);

        // The range check and the profile both use this converted value, while the posted event
        // keeps the original argument. A value that converts to 8.5 is skipped, and one that
        // converts to 150 is uploaded.
        float weightInPounds = WeightUtil.kgToPounds(weight);

        /* don't send weight if the weight is out of range */
        if (weightInPounds >= 9.0F && weightInPounds <= 1433.0F) {
            // Network and authentication failures are logged and swallowed, so the caller's only
            // sign of failure is that no WeightUpdatedEvent arrives.
            try {
                final WebController.Caller caller = Global.INSTANCE.web.newCaller();
                final WebUserInfo info = caller.getUserInfo();

                // send updated weight.
                UserProfile user = new UserProfile();
                // The profile is rebuilt from the server's current info, so id, birth date, height
                // and time-zone offset are sent back unchanged alongside the new weight.
                user.id = info.id;
                user.anatomy = new Anatomy();
                user.anatomy.dob = info.anatomy.dob;
                user.anatomy.height = info.anatomy.height;
                user.anatomy.weight = weightInPounds;
                user.tzoffset = info.tzoffset;

                caller.updateProfile(user);

                /* successfully upload weight */
                GoogleFitIntegrationService.WeightUpdatedEvent event = new GoogleFitIntegrationService.WeightUpdatedEvent();
                event.weight = weight;

                bus.post(event);

            } catch (IOException | AuthenticationException ex) {
                Log.warn(TAG, null, ex);
            }
        }
    }

    /**
     * Starts GoogleFitIntegrationService with the distance action. The exercise's start and end
     * (in epoch milliseconds), an id and the receiver travel as intent extras, and the service
     * handling the action decides what is sent back through the receiver.
     */
    public static void requestDistance(ActivityFeedExercise activityLoad, ResultReceiver callback) {
        Intent intent = new Intent(Global.INSTANCE.appContext(), GoogleFitIntegrationService.class);
        intent.setAction("GOOGLE_FIT_DISTANCE");
        intent.putExtra("GOOGLE_FIT_DISTANCE_START_TIME", activityLoad.getStartTime().getTime());
        intent.putExtra("GOOGLE_FIT_DISTANCE_END_TIME", activityLoad.getEndTime().getTime());
        // The id is built by ActivityUtil.suffixWithDate from the exercise type's API name and the
        // start time in milliseconds.
        intent.putExtra("GOOGLE_FIT_DISTANCE_ACTIVITY_ID", ActivityUtil.suffixWithDate(activityLoad.getType().apiName, activityLoad.getStartTime().getTime()));
        intent.putExtra("GOOGLE_FIT_DISTANCE_RESULT_RECEIVER", callback);
        Global.INSTANCE.appContext().startService(intent);
    }
}
