package com.torbetec.android.basis.peak.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.torbetec.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LabsTest {

    private static final String LABS = "open:com.torbetec.android.basis.peak.activity.PlaygroundSettingsActivity";

    /** The labs database (here: the app whitelist) is exported to a file, deleted (then there is nothing to export), and imported back. */
    @Test
    public void databaseExportsDeletesAndImports() throws Exception {
        Host host = new Host();
        host.play(LABS + ";install:com.example.chat=Chat;click:other_notification_item/feature_switch;click:fab;"
                + "item:android:list=0;back;click:export_button;document:labs.realm");
        File database = new File(host.app().getFilesDir(), "playground.realm");
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "labs.realm");
        byte[] saved = Files.readAllBytes(database.toPath());
        assertArrayEquals(saved, Files.readAllBytes(exported.toPath()));
        host.play("click:delete_button;click:OK");
        assertFalse(database.exists());
        // With nothing to export, the export says so instead of failing.
        host.play("click:export_button;document:empty.realm");
        assertTrue(host.visibleTexts().contains("No DB file to export"));
        host.play("click:import_button;document:labs.realm;open:com.torbetec.android.basis.peak.activity.AppWhitelistActivity");
        assertTrue(host.visibleTexts().contains("Chat"));
        host.close();
    }

    /** A feature's detail screen opens from its row; the labs switches are kept; feedback goes out by e-mail with the log. */
    @Test
    public void detailSwitchesAndFeedback() throws Exception {
        Host host = new Host();
        host.play(LABS + ";click:media_control_item/title");
        assertTrue(host.current() instanceof PlaygroundDetailActivity);
        host.play("back;click:instant_message_notification_item/feature_switch;click:distance_item/feature_switch;"
                + "open:com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity");
        assertTrue(host.find("notifications_instant_message").isShown());
        // The notification-access prompt stands twice on that screen: two backs close it, the third the screen.
        host.play("back;back;back");
        shadowOf(host.current()).clickMenuItem(com.torbetec.android.basis.peak.R.id.action_feedback);
        Intent chooser = shadowOf(host.app()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
        host.close();
    }
}
