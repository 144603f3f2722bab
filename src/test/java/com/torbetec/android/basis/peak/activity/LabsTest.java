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

    private static Host run(Host host, String... steps) throws Exception {
        for (String step : steps) {
            host.step(step);
        }
        return host;
    }

    /** The labs database (here: the app whitelist) is exported to a file, deleted, and imported back. */
    @Test
    public void databaseExportsDeletesAndImports() throws Exception {
        Host host = run(new Host(), LABS, "install:com.example.chat=Chat", "click:other_notification_item/feature_switch",
                "click:fab", "item:android:list=0", "back", "click:export_button", "document:labs.realm");
        File database = new File(host.app().getFilesDir(), "playground.realm");
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "labs.realm");
        byte[] saved = Files.readAllBytes(database.toPath());
        assertArrayEquals(saved, Files.readAllBytes(exported.toPath()));
        run(host, "click:delete_button", "click:OK");
        assertFalse(database.exists());
        run(host, "click:import_button", "document:labs.realm",
                "open:com.torbetec.android.basis.peak.activity.AppWhitelistActivity");
        assertTrue(host.visibleTexts().contains("Chat"));
        host.close();
    }

    /** A feature's detail screen opens from its row; the labs switches are kept; feedback goes out by e-mail with the log. */
    @Test
    public void detailSwitchesAndFeedback() throws Exception {
        Host host = run(new Host(), LABS, "click:media_control_item/title");
        assertTrue(host.current() instanceof PlaygroundDetailActivity);
        run(host, "back", "click:instant_message_notification_item/feature_switch", "click:distance_item/feature_switch",
                "open:com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity");
        assertTrue(host.find("notifications_instant_message").isShown());
        run(host, "back", "back");
        shadowOf(host.current()).clickMenuItem(com.torbetec.android.basis.peak.R.id.action_feedback);
        Intent chooser = shadowOf(host.app()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
        host.close();
    }
}
