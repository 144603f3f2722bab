package com.torbetec.android.basis.peak;

import com.torbetec.android.basis.peak.data.api.v2.Config;
import com.torbetec.android.basis.peak.service.TimeSyncService;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.data.PhysioResponseData;
import com.torbetec.android.core.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.auth.AuthenticationException;

/**
 * Pulls the upload interval and user profile from the server and pushes them to the watch when it
 * is connected. IOExceptions are logged and not rethrown.
 */
public class UpdateSettingsTask implements Runnable {

    private static final String TAG = UpdateSettingsTask.class.getSimpleName();

    UpdateSettingsTask(String name) {
    }

    private UpdateSettingsTask() {
        // Not allowed
    }

    @Override
    public void run() {

        WebController.Caller web = Global.INSTANCE.web.newCaller();

        // Get configuration info from the server
        try {
            Config config = web.getConfig();
            // A missing or non-positive automatic interval leaves the stored interval and watch
            // unchanged.
            if (config != null && config.uploads != null && config.uploads.intervals != null
                    && config.uploads.intervals.automatic > 0) {
                // Store the value where it can be accessed later
                int uploadIntervalInMinutes = Math.round(config.uploads.intervals.automatic / 60);
                Global.INSTANCE.persistent.setUploadInterval(uploadIntervalInMinutes);

                // Add update upload interval to watch
                new BGDeviceManager();
                if(BGDeviceManager.isConnected()) {
                    new BGRequestManager();
                    BGRequestManager.setRecordedDataUploadInterval(uploadIntervalInMinutes);
                }
            }
        } catch (IOException | AuthenticationException e) {
            Log.warn(TAG, "Error retrieving sync config", e);
        }

        //sync watch time
        TimeSyncService.startSyncDeviceTime(Global.INSTANCE.appContext());

        // This is set only after config is fetched, so it applies to the user info request and not
        // to getConfig.
        web.setFlags(2);
        // Get the user info
        try {
            WebUserInfo userInfo = web.getUserInfo();
            if (userInfo == null) {
                return;
            }

            // If the timezone returned by the server is different from the currently
            // set timezone then update the server's stored value.
            updateTimeZone(userInfo);

            //reset profile data
            new BGDeviceManager();
            if (BGDeviceManager.isConnected() && userInfo != null) {

                Anatomy cachedAnatomy = Global.INSTANCE.persistent.getAnatomy();

                // Check if user profile has been changed
                if (cachedAnatomy == null || !cachedAnatomy.equals(userInfo.anatomy)) {
                    new BGRequestManager();
                    int age = DateUtil.ageInYears(userInfo.anatomy.dob);

                    String sex = userInfo.anatomy.gender;
                    int genderCode = ProfileUtil.genderToCode(sex);

                    // userinfo height is float, let's cast to int
                    int userHeightInCentimeters = (int) (userInfo.anatomy.height * 2.54f);
                    // userinfo weight is float, let's cast to int
                    int userWeightInHectograms = (int) (userInfo.anatomy.weight / 2.20462f * 10f);

                    Log.info(TAG, "Sending physio data to watch: age=" + age
                            + ", genderCode=" + genderCode
                            + ", userHeightInCentimeters=" + userHeightInCentimeters
                            + ", userWeightInHectograms=" + userWeightInHectograms);

                    if (BGRequestManager.setUserPhysio(age, genderCode, userHeightInCentimeters, userWeightInHectograms)) {

                        PhysioResponseData reply = BGRequestManager.getUserPhysio();
                        // The readback fields are compared to what was sent; the cache is updated
                        // only on an exact match, so a mismatch causes a resend on the next run.
                        if ((age != reply.getStatus())
                                || (genderCode != reply.getMode())
                                || (userHeightInCentimeters != reply.getFirstReading())
                                || (userWeightInHectograms != reply.getSecondReading())) {
                            Log.warn(TAG, "Watch did NOT confirm physio data");
                        } else {
                            Log.warn(TAG, "Watch confirmed physio data: updating cache");
                            Global.INSTANCE.persistent.setAnatomy(userInfo.anatomy);
                        }
                    }
                }
            }
        } catch (IOException | AuthenticationException e) {
            Log.warn(TAG, "Error retrieving user info", e);
        }
    }

    /**
     * Compares the current user's timezone between what the user has stored on the server (From
     * the UserInfo object) and what is currently set to test if the values are the same, if not
     * update the timezone on the server
     *
     * @param userInfo WebUserInfo object that has already been fetched from the server
     */
    private static void updateTimeZone(WebUserInfo userInfo) {
        TimeZone timezone = Calendar.getInstance().getTimeZone();

        // Offset returned by the WebUserInfo is in hours, where TimeZone.getOffset is in
        // milliseconds so convert both to minutes
        int newTimeZoneOffset = (int)(userInfo.tzoffset * 60f);

        // Compare the currently set timezone
        if (timezone.getOffset(new Date().getTime()) / 1000 /60 != newTimeZoneOffset) {
            // Mismatch in timezone need to update server value
            WebController.Caller web = Global.INSTANCE.web.newCaller();
            web.setFlags(2);
            try {
                web.setTimezone(userInfo, timezone);
            } catch (IOException | AuthenticationException e) {
                Log.error(TAG, "Error updating server timezone", e);
            }
        }
    }
}
