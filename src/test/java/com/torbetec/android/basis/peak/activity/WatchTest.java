package com.torbetec.android.basis.peak.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.host.Host;
import com.torbetec.android.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    /** The BLE stack is a singleton that outlives a test's phone: each test starts and ends with no watch in it. */
    @Before
    @After
    public void forgetWatch() throws Exception {
        Host.forgetEarlierWatch();
    }

    /** Logs the seeded user in; with no watch paired yet, the app opens the pairing screen, which scans. */
    private static Host logIn(Host host) throws Exception {
        host.logIn(Host.LAUNCHER);
        host.await(10, () -> host.current() instanceof MIGScanActivity);
        return host;
    }

    /** Once a scan has begun, the phone's clock runs through its time at once, as if the user waited. */
    private static void scanTime(int seconds) throws Exception {
        Host.settle(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Pairs the watch as a new user does; the app then shows its device screen. */
    private static Host pair(Host host) throws Exception {
        logIn(host);
        scanTime(10);
        host.await(20, () -> host.current() instanceof MainActivity && host.visibleTexts().contains("Connected"));
        return host;
    }

    /** The watch is out of range: the pairing scan finds nothing, and the user stops the setup. */
    private static Host setupWithoutWatch() throws Exception {
        Host host = new Host();
        host.watch.setInRange(false);
        logIn(host);
        scanTime(10);
        host.await(10, () -> host.visibleTexts().contains("Watch not found"));
        assertTrue(host.visibleTexts().contains("Watch not found"));
        host.step("back");
        host.step("click:Stop setup");
        host.await(5, () -> host.dialog() != null);
        return host;
    }

    @Test
    public void newUserPairsWatch() throws Exception {
        Host host = pair(new Host());
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.watch.isBonded() && host.watch.isTimeSet());
        assertEquals(host.watch.getAddress(), Global.INSTANCE.persistent.getPairedDeviceAddress());
        // the seeded user: born 1986-03-13, female, 67 in, 150 lb -> age, gender 0, cm, hectograms
        int[] physio = host.watch.getPhysio();
        assertEquals(Period.between(LocalDate.of(1986, 3, 13), LocalDate.now()).getYears(), physio[0], 1);
        assertArrayEquals(new int[] {0, 170, 680}, Arrays.copyOfRange(physio, 1, 4));
        host.close();
    }

    @Test
    public void deviceScreenReadsAndWritesWatch() throws Exception {
        // A watch under a name of its own: the device screen names it as the watch reports it.
        System.setProperty("watch.name", "Ann's watch");
        Host host = new Host();
        System.clearProperty("watch.name");
        host.watch.setClockDisplay(true, true);
        pair(host);
        host.await(5, () -> host.visibleTexts().contains("Battery: 80%")
                && ((RadioButton) host.find("radio_btn_24_hr")).isChecked());
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Paired", "Ann's watch", "Battery: 80%", "1.20.5.0")));
        assertTrue(((RadioButton) host.find("radio_btn_24_hr")).isChecked());
        assertTrue(((RadioButton) host.find("radio_btn_dd_MMM")).isChecked());
        host.step("click:radio_btn_12_hr");
        host.await(5, () -> !host.watch.is24HourClock());
        assertFalse(host.watch.is24HourClock());
        assertTrue(host.watch.isDayFirst());
        // set clock sets the watch's time again; sync now moves the recorded data off the watch (no update offered)
        host.step("click:set_clock_button");
        host.await(5, () -> Collections.frequency(host.watch.getReceivedCommands(), StandInWatch.SET_TIME) == 2);
        assertEquals(2, Collections.frequency(host.watch.getReceivedCommands(), StandInWatch.SET_TIME));
        host.server.setFirmwareStatus("None");
        host.step("click:dud_button");
        host.await(15, () -> host.watch.getRecordedSectors().isEmpty());
        assertTrue(host.watch.getRecordedSectors().isEmpty());
        host.close();
    }

    @Test
    public void setUpNewWatchPairsAgain() throws Exception {
        Host host = pair(new Host());
        Activity before = host.current();
        host.step("click:setup_button");
        host.step("click:OK");
        assertTrue(host.current() instanceof MIGScanActivity);
        // the old link's self-reconnect would come 3 s after the forget, while the scan runs: it must not cut in
        Host.settle(3000);
        scanTime(10);
        host.await(20, () -> host.current() instanceof MainActivity && host.current() != before
                && host.visibleTexts().contains("Connected"));
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("Connected", StandInWatch.DEFAULT_NAME)));
        assertEquals(2, host.watch.getConnectionCount());
        host.close();
    }

    @Test
    public void scanWithoutWatchLeadsToNoWatchDialog() throws Exception {
        Host host = setupWithoutWatch();
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("No watch paired", "Scan for watch", "Set up a new watch")));
        host.close();
    }

    @Test
    public void testBenchReadsFirmwareVersion() throws Exception {
        Host host = setupWithoutWatch();
        host.step("back");
        host.watch.setInRange(true);
        host.launch(MIGTestActivity.class.getName());
        host.step("type:mig_test_serial_number=" + host.watch.getSerialNumber());
        host.step("click:mig_test_connect");
        scanTime(60);
        host.await(20, () -> host.visibleTexts().contains("Connected to " + host.watch.getSerialNumber()));
        assertTrue(host.visibleTexts().contains("1.20.5.0"));
        host.close();
    }
}
