/*
 * Runs firmware updates end to end through Host: the setup wizard updating an old watch, the
 * device screen's update button, and a transfer cut off when the watch leaves range. Each test
 * builds its own Host and closes it at the end. The paired watch is forgotten before each test and
 * the sync service stopped after it, so no connection carries over between tests.
 */
package com.torbetec.android.basis.peak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torbetec.android.basis.peak.activity.MIGUpdateActivity;
import com.torbetec.android.basis.peak.activity.MainActivity;
import com.torbetec.android.host.Host;
import com.torbetec.android.watch.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.Supplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @Before
    public void forgetEarlierWatch() throws Exception {
        Host.forgetEarlierWatch();
    }

    @After
    public void stopSyncService() {
        Host.stopSyncService();
    }

    @Test
    public void setupWizardInstallsServerFirmwareOnOldWatch() throws Exception {
        Host host = new Host();
        // An old watch (1.0.x counts its transfer steps on this screen) on its charger.
        host.watch.setFirmwareVersion("1.0.50.0");
        host.watch.setCharging(true);
        // Logging in from the launcher with this old, charging watch must lead to
        // MIGUpdateActivity without further input.
        host.logIn(Host.LAUNCHER);
        host.play("wait:2000;wait:12000");
        host.await(20, () -> host.current() instanceof MIGUpdateActivity);
        host.await(60, () -> host.visibleTexts().contains("Update complete"));
        assertEquals("2.1.0.0", host.watch.getFirmwareVersion());
        // The watch took 32 * 1024 = 32768 bytes in all, and no error dialog is left open.
        assertEquals(32 * 1024, host.watch.getFirmwareBytesReceived());
        assertTrue(host.dialog() == null);
        host.step("click:next_btn");
        assertEquals(MainActivity.class, host.current().getClass());
        host.await(15, () -> host.watch.isReady());
        host.close();
    }

    @Test
    public void deviceScreenUpdateInstallsServerFirmware() throws Exception {
        Host host = new Host();
        StandInWatch watch = SyncTest.loginWithWatch(host);
        host.server.setFirmwareStatus(null);
        // Drawer row 6 opens the device screen, where fw_button starts the update.
        host.step("item:nav_left_drawer=6");
        host.step("click:fw_button");
        host.await(40, () -> host.visibleTexts().contains("2.1.0.0"));
        assertEquals("2.1.0.0", watch.getFirmwareVersion());
        assertTrue(host.visibleTexts().contains("Connected"));
        host.close();
    }

    @Test
    public void watchOutOfRangeDuringTransferIsNotLoggedAsSuccess() throws Exception {
        Host host = new Host();
        StandInWatch watch = SyncTest.loginWithWatch(host);
        host.server.setFirmwareStatus(null);
        host.step("item:nav_left_drawer=6");
        host.step("click:fw_button");
        // Waits until some bytes have arrived, so the watch leaves range mid-transfer rather than
        // before the transfer starts.
        host.await(40, () -> watch.getFirmwareBytesReceived() > 0);
        // The watch goes out of range part way through the transfer and stays away; the app retries, then gives up.
        watch.setInRange(false);
        Supplier<String> log = () -> ShadowLog.getLogsForTag(FirmwareUpdateManager.class.getName()).stream()
                .map(entry -> entry.msg).collect(Collectors.joining("\n"));
        // The long wait leaves time for the app's retries before it logs its final "Update
        // complete" line.
        host.await(120, () -> log.get().contains("Update complete"));
        assertTrue(log.get(), log.get().contains("Update complete: DISCONNECTED"));
        assertFalse(log.get(), log.get().contains("Update finish with success"));
        assertTrue(host.visibleTexts().contains("Update failed: lost the connection to your watch"));
        // The firmware version stays as it was, since the transfer never finished.
        assertNotEquals("2.1.0.0", watch.getFirmwareVersion());
        host.close();
    }
}
