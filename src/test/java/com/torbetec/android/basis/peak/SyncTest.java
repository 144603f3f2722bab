/*
 * Tests how recorded watch data and settings move between a paired watch, the app and the server.
 * loginWithWatch, also called by FirmwareTest, pairs a ready watch, turns on developer mode and
 * connection history, logs in and waits for the link. Each test then drives one case: an upload, a
 * refused upload, a sync or connection watchdog alarm, setting the clock or changing the locale.
 * It checks the watch, the server and the history screens. The paired watch is forgotten before
 * each test and the sync service stopped after it, so tests share no connection.
 */
package com.torbetec.android.basis.peak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.torbetec.android.basis.peak.activity.ConnectionHistoryActivity;
import com.torbetec.android.basis.peak.activity.SyncHistoryActivity;
import com.torbetec.android.host.Host;
import com.torbetec.android.server.StandInServer;
import com.torbetec.android.watch.StandInWatch;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void forgetEarlierWatch() throws Exception {
        Host.forgetEarlierWatch();
    }

    @After
    public void stopSyncService() {
        Host.stopSyncService();
    }

    /** Logs in with the watch paired as the pairing screen leaves it (developer mode on); waits for the link. */
    static StandInWatch loginWithWatch(Host host) throws Exception {
        StandInWatch watch = StandInWatch.startPaired();
        // Storing the paired address before login makes the app go on to its main screen instead
        // of the pairing screens.
        Global.INSTANCE.persistent.setPairedDeviceAddress(watch.getAddress());
        // commit writes synchronously, so both flags are saved before the login starts.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putBoolean("developer_mode_enabled", true)
                .putBoolean("connection_history_enabled", true).commit();
        host.server.setFirmwareStatus("None");
        host.logIn("com.torbetec.android.basis.peak.activity.LoginActivity");
        // The watch is ready once the app has linked to it, and one more second passes before the
        // caller starts acting.
        host.await(10, watch::isReady);
        host.step("wait:1000");
        return watch;
    }

    @Test
    public void watchRequestMovesRecordedDataToServerAndHistoryListsIt() throws Exception {
        Host host = new Host();
        StandInWatch watch = loginWithWatch(host);
        ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        // Joins the recorded sectors in order, the form the upload is expected to take.
        for (int sector : watch.getRecordedSectors()) {
            recorded.write(watch.getRecordedSector(sector));
        }
        watch.requestUpload();
        // The watch erases data only after a successful upload, so an erased range marks the end
        // of the sync.
        host.await(10, () -> !watch.getErasedRanges().isEmpty());

        assertEquals(1, host.server.uploads().size());
        assertArrayEquals(recorded.toByteArray(),
                IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(host.server.uploads().get(0).body))));
        assertTrue(watch.getRecordedSectors().isEmpty());
        // The settings task ran with it: the server's automatic upload interval (3600 s) and the user's physio.
        assertEquals(60, watch.getUploadInterval());
        assertEquals(170, watch.getPhysio()[2]);

        host.step("item:nav_left_drawer=6");
        for (int i = 0; i < 5; i++) {
            // Five taps on the last-sync text are needed before the sync history opens.
            host.step("click:last_sync");
        }
        assertEquals(SyncHistoryActivity.class, host.current().getClass());
        assertTrue(host.visibleTexts().contains("Sync has completed successfully 1 out of 1 times (100% success)."));
        host.close();
    }

    @Test
    public void refusedUploadKeepsDataOnWatchUntilNextSync() throws Exception {
        Host host = new Host();
        StandInWatch watch = loginWithWatch(host);
        // Only the next upload is refused; later ones go through.
        host.server.setRejectedUploads(1);
        watch.requestUpload();
        // Waits for the upload request itself, which names the watch by its address with each
        // colon percent-encoded as %3A. The half-second pause then gives the app time to handle
        // the refusal.
        host.await(10, () -> host.server.requests().contains("POST /api/uploads?name=C4%3ABE%3A84%3A3A%3A5E%3A01"));
        host.step("wait:500");
        assertTrue(host.server.uploads().isEmpty());
        // All three recorded sectors stay on the watch and nothing is erased, so the data can go
        // with the next sync.
        assertEquals(3, watch.getRecordedSectors().size());
        assertTrue(watch.getErasedRanges().isEmpty());

        host.step("open:" + SyncHistoryActivity.class.getName());
        host.step("item:sync_history_list=0");
        // Row 0 holds the newest sync, and it shows why the upload failed.
        assertTrue(host.visibleTexts().contains("Upload limit reached."));
        host.step("back");
        host.step("back");

        // "Sync now" on the device screen uploads the kept file, then erases the data.
        host.step("item:nav_left_drawer=6");
        host.step("click:dud_button");
        host.await(10, () -> watch.getRecordedSectors().isEmpty());
        assertEquals(1, host.server.uploads().size());
        host.close();
    }

    @Test
    public void watchdogAlarmSyncsWatchNotSyncedForAnHour() throws Exception {
        Host host = new Host();
        StandInWatch watch = loginWithWatch(host);
        // The watch has not been synced since login, so the first alarm syncs it and uploads its
        // data.
        host.step("alarm:SyncWatchdogReceiver");
        host.await(10, () -> watch.getRecordedSectors().isEmpty());
        assertEquals(1, host.server.uploads().size());

        // Synced just now: the next alarm leaves the watch alone.
        watch.addRecordedSectors(1);
        host.step("alarm:SyncWatchdogReceiver");
        host.step("wait:2000");
        // The new sector is still there two seconds later, which shows the second alarm did not
        // sync.
        assertEquals(1, watch.getRecordedSectors().size());
        host.close();
    }

    @Test
    public void connectionWatchdogReconnectsLostWatch() throws Exception {
        Host host = new Host();
        StandInWatch watch = loginWithWatch(host);
        watch.setInRange(false);
        host.step("wait:1000");
        host.step("alarm:ConnectionManager$AlarmReceiver");
        // The watch is back in range before the delayed scan, so the scan can find it again.
        watch.setInRange(true);
        // The alarm disconnects, then scans for the watch 5 s later.
        host.step("wait:6000");
        host.await(10, watch::isReady);
        assertTrue(watch.isReady());

        host.step("open:" + ConnectionHistoryActivity.class.getName());
        String texts = host.visibleTexts().toString();
        // Connection history, turned on by loginWithWatch, records both halves of the watchdog's
        // work.
        assertTrue(texts, texts.contains("Alarm calling disconnect/close") && texts.contains("Alarm calling connect"));
        host.close();
    }

    @Test
    public void setClockSendsTimeAndZoneToWatchAndServer() throws Exception {
        Host host = new Host();
        StandInWatch watch = loginWithWatch(host);
        host.step("item:nav_left_drawer=6");
        TimeZone zone = TimeZone.getDefault();
        // The default zone is Berlin only while the button is pressed and the server is polled;
        // finally restores it so later tests see the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            host.step("click:set_clock_button");
            host.await(5, () -> host.server.account(StandInServer.DEMO_EMAIL).user.path("settings").path("timezone")
                    .asText().equals("Europe/Berlin"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // The watch gets the offset in minutes, and 60 means one hour ahead of UTC.
        assertEquals(60, watch.getUtcOffsetMinutes());
        // The watch clock must be within five seconds of the test's own current time.
        assertTrue(Math.abs(watch.getTime().getTime() - System.currentTimeMillis()) < 5000);
        assertEquals("Europe/Berlin", host.server.account(StandInServer.DEMO_EMAIL).user.path("settings").path("timezone").asText());
        host.close();
    }

    @Test
    public void localeChangeSendsLanguageToServer() throws Exception {
        Host host = new Host();
        loginWithWatch(host);
        Locale locale = Locale.getDefault();
        // The default locale is swapped the same way as the time zone and restored in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            host.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            host.follow();
            host.await(5, () -> host.server.account(StandInServer.DEMO_EMAIL).locales != null);
        } finally {
            Locale.setDefault(locale);
        }
        // The server keeps only the language, as a JSON array: "de" from Locale.GERMANY.
        assertEquals("[\"de\"]", host.server.account(StandInServer.DEMO_EMAIL).locales.toString());
        host.close();
    }
}
