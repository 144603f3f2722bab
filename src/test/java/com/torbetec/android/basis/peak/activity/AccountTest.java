/*
 * Tests the account screens end to end: signing up, logging in with device accounts offered, a
 * wrong password, a password reset, logging out from the drawer, and the build-info screen opened
 * from the version text. Each test drives a Host through step strings. It then checks the current
 * activity, the visible texts, and what the host's server recorded, such as the stored user, the
 * phone's registration and reset requests. Login state is read back through
 * Global.INSTANCE.persistent.
 */
package com.torbetec.android.basis.peak.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.AutoCompleteTextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.host.Host;
import com.torbetec.android.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The name of the activity that launch and logIn start from when a test begins on the login
     * screen.
     */
    private static final String LOGIN = LoginActivity.class.getName();

    @Test
    public void signUpStoresTheAccountAndOpensPairing() throws Exception {
        Host host = new Host();
        host.launch(Host.LAUNCHER);
        // Fills the sign-up form: name, e-mail, password, metric units, height and weight picked
        // from list rows, the birth date left at the picker's default, female gender, then submit.
        host.play("click:Get started;click:Yes;type:register_first_name_edit=Ann;type:register_last_name_edit=Lee;"
                + "type:register_email_edit=ann@example.com;type:register_password_edit=secret12;click:Metric;"
                + "click:register_height_edit;item:select_dialog_listview=140;click:register_weight_edit;"
                + "item:select_dialog_listview=56;click:register_dob_edit;click:OK;click:Female;click:Sign up");
        // With no paired watch, a new account goes on to the watch scan screen.
        host.await(() -> host.current() instanceof MIGScanActivity);
        assertEquals(MIGScanActivity.class, host.current().getClass());
        StandInServer.Account account = host.server.account("ann@example.com");
        assertEquals("secret12", account.password);
        JsonNode user = account.user;
        assertEquals("Ann Lee", user.path("profile").path("full_name").asText());
        assertEquals("F", user.path("anatomy").path("gender").asText());
        // The server keeps imperial units: 170 cm is stored as 170 / 2.54 ≈ 66.93 inches and 60 kg
        // as 60 × 2.20462 ≈ 132.28 pounds, each checked to within 0.01.
        assertEquals(170 / 2.54, user.path("anatomy").path("height").asDouble(), 0.01);
        assertEquals(60 * 2.20462, user.path("anatomy").path("weight").asDouble(), 0.01);
        // dob is in seconds, and the picker's default date lies more than 29 × 365 days before
        // now.
        assertTrue(user.path("anatomy").path("dob").asLong() < System.currentTimeMillis() / 1000 - 29 * 365 * 86400L);
        assertEquals("metric", user.path("settings").path("units").asText());
        // GCM registration (Play services stand-in) reached the server under the new account.
        assertFalse(account.phone.path("gcm_registration_id").asText().isEmpty());
        assertTrue(Global.INSTANCE.persistent.isLoggedIn());
        host.close();
    }

    @Test
    public void logInOffersDeviceAccountsAndOpensPairingWithoutWatch() throws Exception {
        Host host = new Host();
        for (String name : new String[] {"zed@example.com", "Phone owner", StandInServer.DEMO_EMAIL}) {
            // Adds three device accounts of type com.google, one of them with no @ in its name.
            AccountManager.get(host.app()).addAccountExplicitly(new Account(name, "com.google"), null, null);
        }
        host.launch(LOGIN);
        // The e-mail-like device accounts are offered, the first of them filled in.
        assertEquals(2, ((AutoCompleteTextView) host.find("login_email_edit")).getAdapter().getCount());
        assertEquals(StandInServer.DEMO_EMAIL, host.text("login_email_edit"));
        host.play("type:login_password_edit=password1;click:Log in");
        host.await(() -> host.current() instanceof MIGScanActivity);
        assertEquals(MIGScanActivity.class, host.current().getClass());
        // Logging in also registers the phone's GCM id with the server under this account.
        assertFalse(host.server.account(StandInServer.DEMO_EMAIL).phone.path("gcm_registration_id").asText().isEmpty());
        assertEquals(StandInServer.DEMO_EMAIL, Global.INSTANCE.persistent.getEmail());
        host.close();
    }

    @Test
    public void wrongPasswordIsToldAndStaysLoggedOut() throws Exception {
        Host host = new Host();
        host.launch(LOGIN);
        host.play("type:login_email_edit=demo@example.com;type:login_password_edit=password2;click:Log in");
        // Returns once the error text shows; the asserts below confirm the app stayed on
        // LoginActivity and stayed logged out.
        host.await(() -> host.visibleTexts().contains("Wrong e-mail or password."));
        assertTrue(host.visibleTexts().contains("Wrong e-mail or password."));
        assertEquals(LoginActivity.class, host.current().getClass());
        assertFalse(Global.INSTANCE.persistent.isLoggedIn());
        host.close();
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() throws Exception {
        Host host = new Host();
        host.launch(LOGIN);
        host.play("type:login_email_edit=demo@example.com;click:Forgot password?");
        // The typed e-mail is still in the field after the forgot-password link is tapped.
        assertEquals(StandInServer.DEMO_EMAIL, host.text("login_email_edit"));
        host.step("click:reset_password_button");
        host.await(() -> host.visibleTexts().contains("Reset e-mail sent"));
        // Exactly one reset request reaches the server, and it is for the typed address.
        assertEquals(1, host.server.passwordResets().size());
        assertEquals(StandInServer.DEMO_EMAIL, host.server.passwordResets().get(0));
        host.step("click:OK");
        // Dismissing the confirmation returns to the login screen.
        assertEquals(LoginActivity.class, host.current().getClass());
        host.close();
    }

    @Test
    public void logOutFromTheDrawerReturnsToLogin() throws Exception {
        Host host = new Host();
        // A watch set up before: after login the app goes on to the main screen.
        Global.INSTANCE.persistent.setPairedDeviceAddress(host.watch.getAddress());
        host.logIn(LOGIN);
        host.await(() -> host.current() instanceof MainActivity);
        assertEquals(MainActivity.class, host.current().getClass());
        // Drawer row 10 asks to log out, and OK confirms it.
        host.play("item:nav_left_drawer=10;click:OK");
        assertEquals(LoginActivity.class, host.current().getClass());
        assertFalse(Global.INSTANCE.persistent.isLoggedIn());
        // The e-mail stays filled in for the next login.
        assertEquals(StandInServer.DEMO_EMAIL, host.text("login_email_edit"));
        host.close();
    }

    @Test
    public void versionTapOpensBuildInfo() throws Exception {
        Host host = new Host();
        host.launch(LOGIN);
        host.step("click:login_basis_version");
        assertEquals(BuildInfoActivity.class, host.current().getClass());
        // The build info names the host's local server and its port.
        assertTrue(String.join("\n", host.visibleTexts()).contains("Server domain: 127.0.0.1:" + host.server.port()));
        // The same version as Settings shows.
        assertTrue(String.join("\n", host.visibleTexts()).contains("App version: 1.20.1"));
        host.close();
    }
}
