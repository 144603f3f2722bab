/*
 * Drives the settings screen and the features reached from it end to end through a Host that
 * stands in for the phone, the server and Google Fit. Each test then checks what the server
 * account, the persisted Global state, Google Fit, Realm or files on storage hold afterwards. Most
 * tests start from loggedIn, which waits for the main screen, and open settings as drawer row 8.
 * The Google Fit tests share a setup: fitSynced switches the integration on and backdates it, and
 * fit builds a separate client that reads or writes Fit as another app would. Each test closes its
 * Host at the end.
 */
package com.torbetec.android.basis.peak.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.realm.Location;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.host.Host;
import com.torbetec.android.server.StandInServer;
import com.zendesk.sdk.support.BasisSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Logs in with the seeded account. No watch is paired, so the app opens the pairing screen, which pairs the
     * user's watch and then opens the main screen.
     */
    private static Host loggedIn() throws Exception {
        Host host = new Host();
        host.logIn(Host.LAUNCHER);
        // The await result is asserted, so a login that never reaches the main screen fails here
        // rather than in a later step.
        assertTrue(host.await(() -> host.current() instanceof MainActivity));
        return host;
    }

    /** A client of Google Fit, as other apps on the phone have. */
    private static GoogleApiClient fit(Host host) {
        GoogleApiClient fit = new GoogleApiClient.Builder(host.app()).addApi(Fitness.HISTORY_API).addApi(Fitness.SESSIONS_API).build();
        // The client is connected before it is returned, so callers can issue requests and await
        // them at once.
        fit.blockingConnect();
        return fit;
    }

    /** The sessions that Google Fit holds from one time to another. */
    private static List<Session> sessions(GoogleApiClient fit, long from, long to) {
        // The interval is in milliseconds, and await blocks until Google Fit answers.
        return Fitness.SessionsApi.readSession(fit, new SessionReadRequest.Builder()
                .setTimeInterval(from, to, TimeUnit.MILLISECONDS).build()).await().getSessions();
    }

    /**
     * Switches Google Fit on; a day later the server has processed the watch's data up to now, and says so. Returns
     * when the integration had last written to Google Fit.
     */
    private static long fitSynced(Host host, long now) throws Exception {
        host.play("item:nav_left_drawer=8;click:settings_google_fit_switch;wait:500");
        // Thirty hours back from now, so the one push below leaves more than a day of watch data
        // for the integration to write.
        long connected = now - TimeUnit.HOURS.toMillis(30);
        Global.INSTANCE.persistent.setGoogleFitLastSyncTimestamp(connected);
        // Both timestamps are set to the same instant, so the next sync starts from there.
        Global.INSTANCE.persistent.setGoogleFitLastActivityEndTimestamp(connected);
        // end_time is in seconds. For example, a now of 90,500 ms is sent as 90.
        host.step("push:notification_data_processed={\"status\":\"ok\",\"end_time\":" + now / 1000 + "}");
        return connected;
    }

    @Test
    public void settingsShowNameLastSyncVersionAndPrivacyPolicy() throws Exception {
        Host host = loggedIn();
        // The time is truncated to whole seconds because the server keeps last_synced in seconds;
        // without this, the formatted text built below could differ from what the screen shows
        // after the round trip.
        Date synced = new Date(DateUtil.truncateToSecond(System.currentTimeMillis()) - TimeUnit.HOURS.toMillis(1));
        host.server.account(StandInServer.DEMO_EMAIL).user.put("last_synced", synced.getTime() / 1000);
        host.play("item:nav_left_drawer=8;wait:300");
        List<String> texts = host.visibleTexts();
        // The visible texts are the failure message, so a mismatch shows what was actually on
        // screen.
        assertTrue(texts.toString(), texts.contains("Dana"));
        assertTrue(texts.toString(), texts.contains("Last sync " + DateUtil.formatMonthDayYear(synced) + " " + DateUtil.formatTime(synced)));
        assertTrue(texts.toString(), texts.contains("version: 1.20.1"));

        host.find("settings_privacy_policy").performClick();
        Intent browser = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.wearable-vendor.example/legal/privacy/", browser.getDataString());
        // step returns the activity current after the step, so this checks that tapping the
        // version opens the build info screen.
        assertEquals(BuildInfoActivity.class, host.step("click:settings_app_version").getClass());
        host.close();
    }

    @Test
    public void editedProfileIsShownAfterReload() throws Exception {
        Host host = loggedIn();
        host.play("item:nav_left_drawer=8;click:settings_profile_layout;type:register_first_name_edit=Dina;"
                + "type:register_last_name_edit=Rider;click:Male;click:Update");
        // Update returns to the main screen.
        assertEquals(MainActivity.class, host.current().getClass());
        JsonNode user = host.server.account(StandInServer.DEMO_EMAIL).user;
        assertEquals("Dina", user.path("profile").path("first_name").asText());
        // The server stores the gender picked as Male as "M".
        assertEquals("M", user.path("anatomy").path("gender").asText());

        host.play("click:settings_profile_layout;wait:300");
        List<String> texts = host.visibleTexts();
        // The weight of 150 lbs was not edited, so it must come back unchanged alongside the new
        // names.
        assertTrue(texts.toString(), texts.contains("Dina") && texts.contains("Rider") && texts.contains("150 lbs"));
        host.close();
    }

    @Test
    public void changedPasswordIsTheOneToLogInWith() throws Exception {
        Host host = loggedIn();
        host.play("item:nav_left_drawer=8;click:settings_profile_layout;click:register_password_change;"
                + "type:change_password_current_edit=wrong;type:change_password_new_edit=secret22;"
                + "type:change_password_confirm_edit=secret22;click:change_password_button");
        // a wrong current password is refused by the server and the screen stays
        assertTrue(host.visibleTexts().contains(host.app().getString(com.torbetec.android.basis.peak.R.string.change_password_failed)));
        // The failed attempt must leave the server's password as seeded.
        assertEquals(StandInServer.DEMO_PASSWORD, host.server.account(StandInServer.DEMO_EMAIL).password);

        // Only the current password is retyped; the new and confirm fields keep secret22 from the
        // first attempt.
        host.play("back;type:change_password_current_edit=" + StandInServer.DEMO_PASSWORD + ";click:change_password_button");
        assertEquals(UpdateProfileActivity.class, host.current().getClass());
        // The new password is now the one stored for the account.
        assertEquals("secret22", host.server.account(StandInServer.DEMO_EMAIL).password);

        // Drawer row 10, confirmed with OK, logs out; the login screen then takes the new
        // password.
        host.play("back;item:nav_left_drawer=10;click:OK;type:login_email_edit=" + StandInServer.DEMO_EMAIL
                + ";type:login_password_edit=secret22;click:Log in");
        assertTrue(host.await(() -> host.current() instanceof MainActivity));
        host.close();
    }

    @Test
    public void exportWritesTheMinutesSinceTheLastExport() throws Exception {
        Host host = loggedIn();
        host.play("item:nav_left_drawer=8;click:settings_export_layout;document:export.csv");
        assertTrue(host.await(() -> host.current() instanceof MainActivity));
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "export.csv");
        List<String> rows = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The first line is the CSV header, in this column order.
        assertEquals("time,heartrate,steps,calories,skin_temp,gsr", rows.get(0));
        // More than 60 lines means the header plus at least an hour of per-minute rows.
        assertTrue(rows.size() > 60);
        // The timestamp is in milliseconds; the request checks below divide it to seconds.
        long exported = Global.INSTANCE.persistent.getExportLastTimestamp();

        // the next export starts where this one ended; the first covered the last seven days
        host.play("click:settings_export_layout;document:export2.csv");
        assertTrue(host.await(() -> host.current() instanceof MainActivity));
        List<String> metrics = new ArrayList<>();
        // Only metrics requests are kept. The second-to-last is taken as the first export's
        // request and the last as the second export's.
        for (String request : host.server.requests()) {
            if (request.startsWith("GET /api/metrics?")) {
                metrics.add(request);
            }
        }
        // For example, an exported value of 1,000,000,000 ms gives an end of 1,000,000 s and a
        // start of 1,000,000 − 604,800 = 395,200.
        assertTrue(metrics.toString(), metrics.get(metrics.size() - 2).startsWith(
                "GET /api/metrics?start=" + (exported / 1000 - TimeUnit.DAYS.toSeconds(7)) + "&end=" + exported / 1000));
        // The second export starts exactly at the first one's end, 1,000,000 in the example above.
        assertTrue(metrics.toString(), metrics.get(metrics.size() - 1).startsWith("GET /api/metrics?start=" + exported / 1000 + "&"));
        host.close();
    }

    @Test
    public void googleFitSwitchReadsTheWeight() throws Exception {
        Host host = loggedIn();
        long now = System.currentTimeMillis();
        // a scale app has put the user's weight into Google Fit
        DataSet weight = DataSet.create(new DataSource.Builder().setAppPackageName("com.example.scale")
                .setDataType(DataType.TYPE_WEIGHT).setType(DataSource.TYPE_RAW).build());
        // The weigh-in is placed an hour before now, within the range the switch reads.
        DataPoint weighed = weight.createDataPoint().setTimestamp(now - TimeUnit.HOURS.toMillis(1), TimeUnit.MILLISECONDS);
        weighed.getValue(Field.FIELD_WEIGHT).setFloat(80f);
        weight.add(weighed);
        // The data is inserted through a separate Fit client before the switch is turned on.
        Fitness.HistoryApi.insertData(fit(host), weight).await();

        host.play("item:nav_left_drawer=8;click:settings_google_fit_switch;wait:500");
        assertTrue(Global.INSTANCE.persistent.isGoogleFitEnabled());
        // The server keeps pounds: 80 kg × 2.2046 ≈ 176.37, which falls within 0.1 of 176.4.
        assertEquals(176.4, host.server.account(StandInServer.DEMO_EMAIL).user.path("anatomy").path("weight").asDouble(), 0.1);
        host.close();
    }

    @Test
    public void googleFitIntegrationWritesTheProcessedDataToFit() throws Exception {
        Host host = loggedIn();
        // now is declared first, so fitSynced can backdate from it.
        long now = System.currentTimeMillis(), connected = fitSynced(host, now);
        GoogleApiClient fit = fit(host);
        DataReadRequest steps = new DataReadRequest.Builder().read(DataType.TYPE_STEP_COUNT_DELTA)
                .setTimeRange(connected, now, TimeUnit.MILLISECONDS).build();
        // More than 600 step points between connected and now show that the processed data was
        // written.
        assertTrue(Fitness.HistoryApi.readData(fit, steps).await().getDataSet(DataType.TYPE_STEP_COUNT_DELTA).getDataPoints().size() > 600);
        List<String> activities = new ArrayList<>();
        for (Session session : sessions(fit, connected, now)) {
            activities.add(session.getActivity());
        }
        assertTrue(activities.toString(), activities.contains("walking") && activities.contains("sleep"));
        // The last-sync mark must have moved more than 20 of the 30 backdated hours forward.
        assertTrue(Global.INSTANCE.persistent.getGoogleFitLastSyncTimestamp() > connected + TimeUnit.HOURS.toMillis(20));
        host.close();
    }

    @Test
    public void feedShowsTheDistanceOfAWalkFromGoogleFit() throws Exception {
        Host host = loggedIn();
        long now = System.currentTimeMillis(), connected = fitSynced(host, now);
        GoogleApiClient fit = fit(host);
        Session walk = null;
        for (Session session : sessions(fit, connected, now)) {
            // This keeps the walking session that starts latest; the null check lets the first
            // walk found be taken.
            if (session.getActivity().equals("walking") && (walk == null || session.getStartTime(TimeUnit.MILLISECONDS) > walk.getStartTime(TimeUnit.MILLISECONDS))) {
                walk = session;
            }
        }
        // a running app has put the distance of today's walk into Google Fit; with distance tracking on in labs,
        // the activity feed asks Google Fit for it
        DataSet distance = DataSet.create(new DataSource.Builder().setAppPackageName("com.example.run")
                .setDataType(DataType.TYPE_DISTANCE_DELTA).setType(DataSource.TYPE_RAW).build());
        DataPoint walked = distance.createDataPoint().setTimeInterval(walk.getStartTime(TimeUnit.MILLISECONDS),
                walk.getEndTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        // 2150 m ÷ 1609.344 ≈ 1.34 miles, which the feed shows as " - 1.3 miles".
        walked.getValue(Field.FIELD_DISTANCE).setFloat(2150f);
        distance.add(walked);
        Fitness.HistoryApi.insertData(fit, distance).await();
        // Drawer row 7 is the labs screen, where the distance feature is switched on before going
        // to the feed at row 4.
        host.step("item:nav_left_drawer=7");
        host.find("distance_item").findViewById(com.torbetec.android.basis.peak.R.id.feature_switch).performClick();
        host.play("back;item:nav_left_drawer=4");
        // The await result is ignored; the assertion that follows repeats the check with the
        // visible texts as its message.
        host.await(() -> host.visibleTexts().contains(" - 1.3 miles"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(" - 1.3 miles"));
        host.close();
    }

    @Test
    public void googleFitSwitchTurnsTheIntegrationOff() throws Exception {
        Host host = loggedIn();
        host.play("item:nav_left_drawer=8;click:settings_google_fit_switch;wait:500");
        assertTrue(Global.INSTANCE.persistent.isGoogleFitEnabled());
        // switching off revokes the app's access
        host.play("click:settings_google_fit_switch;wait:300");
        assertFalse(Global.INSTANCE.persistent.isGoogleFitEnabled());
        host.close();
    }

    @Test
    public void geolocationSwitchStoresTheLocations() throws Exception {
        Host host = loggedIn();
        // on by default, but nothing runs without the location permission: the user switches it off and on
        host.play("item:nav_left_drawer=8;click:settings_geolocation_switch;click:settings_geolocation_switch;allow;"
                + "location:47.3769,8.5417");
        Realm realm = PlaygroundManager.getRealm(host.app());
        List<Location> rows = realm.where(Location.class).findAll();
        // Exactly one fix was given, so exactly one stored row is expected.
        assertEquals(1, rows.size());
        assertEquals(47.3769, rows.get(0).getLatitude(), 1e-9);
        assertEquals(8.5417, rows.get(0).getLongitude(), 1e-9);
        realm.close();
        host.close();
    }

    @Test
    public void photoFinishTakesAndRanksAPhoto() throws Exception {
        // No login is needed: the camera screen is launched directly.
        Host host = new Host();
        // the camera, as the activity feed's photo finish button opens it
        host.launch(SelfieActivity.class.getName());
        // "allow" grants the camera permission; swiping the ranking view up ranks the photo, and
        // "No more!" appears once nothing is left to rank.
        host.play("click:camera_button;allow;swipe:selfie_ranking_view=up");
        assertTrue(host.visibleTexts().contains("No more!"));
        host.play("menu:option_gallery");
        File[] selfies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Selfie").listFiles();
        assertEquals(1, selfies.length);
        // The name must be IMG_, digits, then _1.jpg.
        assertTrue(selfies[0].getName(), selfies[0].getName().matches("IMG_\\d+_1\\.jpg"));

        // the gallery shows it with its rank
        host.play("click:portrait_image");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("No more!"));
        host.close();
    }

    @Test
    public void helpRowOpensTheSupportScreen() throws Exception {
        Host host = loggedIn();
        // Drawer row 9 opens the support screen.
        assertEquals(BasisSupportActivity.class, host.step("item:nav_left_drawer=9").getClass());
        assertTrue(host.visibleTexts().contains("Help"));
        host.close();
    }
}
