/*
 * Checks that an exercise from the activity feed is shared as text plus an image that contains the
 * photo taken in the sharing camera. The test goes from the feed to the sharing screen, into the
 * camera and back, then fires the share menu. It decodes the shared image through the content
 * resolver and counts sky-coloured pixels. Native graphics mode gives real pixels to decode, and
 * the sync service is stopped after each test.
 */
package com.torbetec.android.basis.peak.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.torbetec.android.basis.peak.fragments.FeedTest;
import com.torbetec.android.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest {

    @After
    public void stopSyncService() {
        Host.stopSyncService();
    }

    @Test
    public void activityIsSharedAsAnImageWithAPhoto() throws Exception {
        Host host = FeedTest.feed("");
        host.play("item:feed_listview=" + FeedTest.firstExercise(host) + ";click:share_view");
        assertTrue(host.current() instanceof FeedItemSharingActivity);
        // The calories text is read before sharing so that the shared text can be checked against
        // it.
        String calories = host.text("calories_value");
        // The photo is taken with the front camera and placed under the mask, then laid over the chart.
        assertTrue(host.step("click:control_photo") instanceof SharingCameraActivity);
        host.play("click:camera_button;click:save_photo_button");
        assertTrue(host.current() instanceof FeedItemSharingActivity);
        host.step("menu:option_share");
        // Sharing starts a chooser for result; the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(host.current()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(calories));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image must be served by the app's own content provider, under this authority.
        assertEquals("com.torbetec.android.basis.peak.Sharing", image.getAuthority());
        Bitmap shared;
        try (InputStream in = host.app().getContentResolver().openInputStream(image)) {
            shared = BitmapFactory.decodeStream(in);
        }
        // The camera's picture shows a blue sky.
        int sky = 0;
        // Every fourth pixel in each direction is sampled, one pixel in sixteen.
        for (int y = 0; y < shared.getHeight(); y += 4) {
            for (int x = 0; x < shared.getWidth(); x += 4) {
                int pixel = shared.getPixel(x, y);
                // The shifts take red, green and blue out of the ARGB value; a pixel counts when
                // its summed distance from (120, 170, 230) is under 30. For example, (125, 165,
                // 232) gives 5 + 5 + 2 = 12 and counts.
                sky += Math.abs((pixel >> 16 & 0xff) - 120) + Math.abs((pixel >> 8 & 0xff) - 170) + Math.abs((pixel & 0xff) - 230) < 30 ? 1 : 0;
            }
        }
        assertTrue("sky pixels: " + sky, sky > 500);
        host.close();
    }
}
