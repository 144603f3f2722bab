/*
 * Helpers for push setup. checkPlayServices gates a screen on Google Play services being
 * available. registerDevice obtains a GCM registration ID and publishes it to the web service, the
 * preferences and Mixpanel, and unregisterDevice undoes the server and Mixpanel side in the
 * background. registerDevice blocks on network calls, so it belongs off the main thread.
 */
package com.torbetec.android.basis.peak.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.web.data.WebPhoneInfo;
import com.torbetec.android.core.Log;

import java.io.IOException;

import org.apache.http.auth.AuthenticationException;

public class GCMUtil {
    public static boolean checkPlayServices(final Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Both failure branches return false, and the activity finishes either right away or when
        // the user cancels the recovery dialog.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0);
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });

                errorDialog.show();
            } else {
                Toast.makeText(activity, "Google Play Service error: code=" + resultCode, Toast.LENGTH_LONG).show();
                activity.finish();
            }

            return false;
        }

        return true;
    }

    public static void registerDevice(Context ctx) throws IOException {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
        final String regid = gcm.register("YOUR_GCM_SENDER_ID");
        new StringBuilder("Device registered, registration ID = ").append(regid);

        // Send the registration ID to the server and to Mixpanel
        if (!TextUtils.isEmpty(regid)) {
            // Reached only for a non-empty ID; an empty one leaves the server, preferences and
            // Mixpanel untouched and raises no error.
            WebPhoneInfo info = new WebPhoneInfo();
            info.gcm_registration_id = regid;

            try {
                Global.INSTANCE.web.newCaller().uploadPhoneInfo(info);
            } catch (AuthenticationException e) {
                // Wrapping the authentication failure keeps IOException the only checked exception
                // callers must handle. It also skips the two steps below, so the version is stored
                // only after a successful upload.
                throw new IOException(e);
            }

            // Records the app version name this registration was made under.
            Global.INSTANCE.persistent.setGcmRegistrationVersion(Global.INSTANCE.getVersionName());

            Global.INSTANCE.mixPanel.getPeople().setPushRegistrationId(regid);
        }
    }

    public static void unregisterDevice(final Runnable runAfter) {
        // Remove the push registration id from Mixpanel
        Global.INSTANCE.mixPanel.getPeople().clearPushRegistrationId();

        // The server call runs on the shared thread pool, so this method returns at once after
        // clearing Mixpanel on the caller's thread.
        Global.INSTANCE.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Global.INSTANCE.web.newCaller().deletePhoneInfo();
                    // runAfter is queued only after deletePhoneInfo succeeds; on failure it never
                    // runs and the error is only logged.
                    Global.INSTANCE.threadPoolExecutor.execute(runAfter);
                } catch (IOException | AuthenticationException e) {
                    Log.error("GCMUtil", null, e);
                }
            }
        });
    }
}
