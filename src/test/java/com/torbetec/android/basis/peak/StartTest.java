/*
 * Checks that a fresh, logged-out start from the launcher lands on GetStartedActivity with its
 * "Get started" text.
 */
package com.torbetec.android.basis.peak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbetec.android.basis.peak.activity.GetStartedActivity;
import com.torbetec.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsWelcomeToLoggedOutUser() throws Exception {
        Host host = new Host();
        // launch returns the activity the launcher lands on, so its class can be checked directly.
        assertEquals(GetStartedActivity.class, host.launch(Host.LAUNCHER).getClass());
        assertTrue(host.visibleTexts().contains("Get started"));
        host.close();
    }
}
