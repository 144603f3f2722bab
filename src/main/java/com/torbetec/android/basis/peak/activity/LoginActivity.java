/*
 * Runs the email and password sign-in screen. onCreate fills in the email from the cached login or
 * from the device's email-like accounts. login() checks the input and starts a
 * LoginViaPasswordTask. On a background thread the task authenticates, loads user and device info,
 * sets up analytics identity and push registration, and resets the local database for a user not
 * yet synced. On the UI thread it then opens the scan or main screen, or shows an error. The
 * loginTask field is shared state: login sets it, and onPostExecute, cancelLoginTask and
 * onCancelled clear it.
 */
package com.torbetec.android.basis.peak.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.BuildConfig;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.fragments.ServerSelectFragment;
import com.torbetec.android.basis.peak.gcm.GCMUtil;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.basis.peak.service.DbDataService;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.core.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;

public class LoginActivity extends BasisActivity implements ServerSelectFragment.OnServerSelectListener {
    /**
     * Null until onCreate injects through the application's object graph; the task reads it in
     * onPostExecute to check for a Bluetooth adapter.
     */
    @Inject protected BluetoothManagerWrapper bluetoothManagerWrapper;

    @Inject PlaygroundManager playgroundManager;

    /**
     * Created on the first request to show it and reused after that.
     */
    private ProgressDialog progressDialog;
    private AutoCompleteTextView emailEdit;
    private TextView passwordEdit;
    /**
     * Non-null only while a login request is in flight.
     */
    private LoginViaPasswordTask loginTask;
    /**
     * Assigned only in debug builds, so onServerSelected depends on the picker that only debug
     * builds show.
     */
    private TextView serversText;

    /**
     * Passing true builds the dialog lazily, so the cancel listener is attached only once.
     * Cancelling the dialog, for example with the back button, also cancels the login task.
     * Passing false dismisses only a dialog that already exists.
     */
    private void showProgressDialog(final boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this, R.style.Theme_Basis_Dialog_Alert_Native);
                progressDialog.setMessage(getResources().getString(R.string.login_connecting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancelLoginTask();
                    }
                });
            }
            progressDialog.show();
        } else {
            if (progressDialog != null) progressDialog.dismiss();
        }
    }


    /**
     * Put into the email field by login() when the user submits an empty email.
     */
    private static String defaultEmail = "demo.user@login.example";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The superclass runs first, then the object graph injects this activity; the injected
        // fields are only safe to use after that.
        super.onCreate(savedInstanceState);
        ((BasisApplication) getApplication()).getObjectGraph().inject(this);

        setContentView(R.layout.login);
        final TextView basisVersionText = (TextView) findViewById(R.id.login_basis_version);
        basisVersionText.setText(getResources().getString(R.string.login_basis_version_format, Global.INSTANCE.getVersionName()));

        // The version text opens the build info screen only when build info is enabled in the
        // persistent settings.
        if (Global.INSTANCE.persistent.isBuildInfoEnabled()) {
            final LoginActivity activity = this;
            basisVersionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent intent = new Intent(activity, BuildInfoActivity.class);
                    activity.startActivity(intent);
                }
            });
        }

        // A set, so repeated account names appear once; only names that match Android's email
        // pattern are kept.
        final Set<String> emails = new HashSet<>();

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        for (Account account : AccountManager.get(this).getAccounts()) {
            if (emailPattern.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }

        emailEdit = (AutoCompleteTextView) findViewById(R.id.login_email_edit);
        // Clears the hint on any focus change, both gaining and losing focus.
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                final EditText editText = (EditText) v;
                editText.setHint("");
            }
        });

        passwordEdit = (EditText) findViewById(R.id.login_password_edit);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                final EditText editText = (EditText) v;
                editText.setHint("");
            }
        });

        final LoginActivity activity = this;
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

                // The keyboard's Done action submits like the login button, passing a null view.
                // Returning false lets the editor keep its default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.login(null);
                }
                return false;
            }
        });

        // A cached email takes priority. Device accounts are used only when there is no cached
        // email, and only then is the dropdown adapter attached. With several matching accounts,
        // the names are sorted alphabetically, the first is filled in and focus moves to the
        // password field. With none, focus stays on the email field.
        final String lastLogin = Global.INSTANCE.persistent.getCachedEmail();
        if (lastLogin == null || lastLogin.isEmpty()) {
            final String[] emailStrings = emails.toArray(new String[emails.size()]);
            if (emailStrings.length > 0) {
                Arrays.sort(emailStrings);
                emailEdit.setText(emailStrings[0]);
                passwordEdit.requestFocus();

                final ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(this, R.layout.login_email_list_item, emailStrings);
                emailEdit.setAdapter(adapter);
            } else {
                emailEdit.requestFocus();
            }
        } else {
            emailEdit.setText(lastLogin);
            passwordEdit.requestFocus();
        }

        // The server picker is shown only in debug builds, labelled with the current server
        // domain.
        if (BuildConfig.DEBUG) {
            serversText = (TextView) findViewById(R.id.show_servers);
            serversText.setVisibility(View.VISIBLE);
            serversText.setText(Global.INSTANCE.persistent.getServerDomain());
            serversText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServerSelectFragment.newInstance().show(activity.getSupportFragmentManager(),
                            ServerSelectFragment.class.getCanonicalName());
                }
            });

        }

        Tracking.trackEventJson("LogLoginScreen", new JSONObject());
        Tracking.trackEvent("NUXLoginLoad");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here means onCancelled runs instead of onPostExecute, so no navigation
        // happens after the screen is paused.
        cancelLoginTask();
    }

    /**
     * The field is cleared right after cancel, which is why onCancelled also accepts a null
     * loginTask.
     */
    final void cancelLoginTask() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    private void showMessageDialog(final int messageId) {
        new AlertDialog.Builder(this).setMessage(messageId).create().show();
    }

    /**
     * The checks run in order, and the first failure shows its dialog and stops. They only test
     * for an "@" and a ".", not a full address pattern. For example, "user@host" passes the first
     * test and fails the dot test. An empty email also fills the field with defaultEmail. The view
     * argument is unused.
     */
    public void login(final View view) {
        final String email = emailEdit.getText().toString();
        final String password = passwordEdit.getText().toString();

        if (0 == email.length()) {
            showMessageDialog(R.string.login_provide_email_error);
            emailEdit.setText(defaultEmail);
        } else if (!email.contains("@")) {
            showMessageDialog(R.string.login_email_format_error_ampersand);
        } else if (!email.contains(".")) {
            showMessageDialog(R.string.login_email_format_error_dot);
        } else if (0 == password.length()) {
            showMessageDialog(R.string.login_provide_password_error);
        } else {

            loginTask = new LoginViaPasswordTask(email, password);
            loginTask.execute();
            Global.INSTANCE.mixPanel.track("LogLoginWithCred", new JSONObject());
        }
    }

    @Override
    public final void onServerSelected(final String serverName) {
        // Reached only from the picker that debug builds show, so serversText is set by then.
        serversText.setText(serverName);
    }

    public void registerUser(final View view) {
        Global.INSTANCE.mixPanel.track("LoginRegisterLink", null);

        startActivity(new Intent(this, GetStartedActivity.class));
        // Finishing removes the login screen, so back from the sign-up flow does not return here.
        finish();

    }

    public void forgotPassword(final View view) {
        Global.INSTANCE.mixPanel.track("PasswordResetLink", null);

        final Intent forgotPassword = new Intent(this, ForgotPasswordActivity.class);
        // Sends the current email text, even if empty or invalid, under the "email" extra.
        forgotPassword.putExtra("email", emailEdit.getText().toString());
        startActivity(forgotPassword);
    }

    private class LoginViaPasswordTask extends AsyncTask<Void, Void, WebUserInfo> {

        /**
         * Holds the outer activity, used for its injected managers, dialogs and loginTask field.
         */
        private LoginActivity activity;
        /**
         * Set only on the failure branches, and read by onPostExecute only when the result is
         * null.
         */
        private int errorResId;
        private String email, password;

        LoginViaPasswordTask(final String email, final String password) {
            super();
            activity = LoginActivity.this;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            activity.showProgressDialog(true);
        }

        @Override
        protected WebUserInfo doInBackground(final Void... params) {
            return authenticate();
        }

        /**
         * The steps run in order: login must set up the session before newCaller is used. Server
         * time is fetched only when the fake clock is enabled. Any exception skips the remaining
         * steps and returns null. AuthenticationException maps to the login error and IOException
         * to the loading error; anything else is logged and maps to the general error. The
         * specific catches must come before Exception.
         */
        private WebUserInfo authenticate() {
            WebUserInfo userInfo = null;

            try {
                Global.INSTANCE.web.login(this.email, this.password);
                final WebController.Caller c = Global.INSTANCE.web.newCaller();

                if(Global.INSTANCE.persistent.isFakeClockEnabled()) {
                    c.getServerTime();
                }

                userInfo = c.getUserInfo();

                // Set user name/id for use with mixpanel analytics
                JSONObject superProperties = MixPanelUtil.buildUserProperties(userInfo);
                Global.INSTANCE.mixPanel.registerSuperProperties(superProperties);
                Global.INSTANCE.mixPanel.getPeople().identify(email);
                Global.INSTANCE.mixPanel.identify(email);

                c.getDeviceInfo();

                // Register the device to get GCM messages
                GCMUtil.registerDevice((Context) activity);

                activity.playgroundManager.login();


            } catch (final AuthenticationException e) {
                errorResId = R.string.login_error;
                userInfo = null;
            } catch (final IOException e) {
                errorResId = R.string.loading_details_failed;
                userInfo = null;
            } catch (final Exception e) {
                Log.error("LoginActivity", null, e);
                errorResId = R.string.login_general_error;
                userInfo = null;
            }

            // Both events record the same outcome, and user info is the only thing that decides
            // it.
            Tracking.trackEventProperty("LoginSubmit", "Outcome", (userInfo == null) ? "Failure" : "Success");
            Tracking.trackEventProperty("NUXLoginSubmit", "Outcome", (userInfo == null) ? "Failure" : "Success");

            if (userInfo != null) {
                // A user whose data was not synced yet gets a fresh local database. If the id is
                // null, a random UUID is marked instead, so marking still happens.
                if (!DbDataService.wasSynced(userInfo.id)) {
                    activity.playgroundManager.deleteDatabase();
                    DbDataService.initDb(Global.INSTANCE.appContext());
                    DbDataService.markSynced(userInfo.id == null ? UUID.randomUUID().toString() : userInfo.id);
                }

                // Runs on the background thread, only after a successful fetch; the typed email,
                // not the server's, is cached.
                ProfileUtil.addAccount(activity, userInfo.email);
                // Remembered past logout, to prefill this screen next time.
                Global.INSTANCE.persistent.setCachedEmail(email);
            }

            return userInfo;
        }

        @Override
        protected void onPostExecute(final WebUserInfo userInfo) {
            // Runs on the UI thread. Clearing the field first means a later cancelLoginTask does
            // nothing.
            activity.loginTask = null;
            activity.showProgressDialog(false);

            if (userInfo != null) {
                NotifyUtil.cancelNotification(1);

                Intent launchIntent;
                final boolean hasBluetooth = activity.bluetoothManagerWrapper.getBluetoothAdapter() != null;
                // The scan screen is shown only when no watch is paired yet and the device
                // has a Bluetooth adapter. Without an adapter the scan screen is skipped entirely.
                if (!Global.INSTANCE.persistent.hasPairedDevice() && hasBluetooth) {
                    launchIntent = new Intent(activity, MIGScanActivity.class);

                } else {

                    launchIntent = new Intent(activity, MainActivity.class);
                }
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK with CLEAR_TASK starts the destination as the only activity in a fresh
                // task, so back cannot return to login.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(launchIntent);
                activity.finish();
            } else {
                // Shows the message chosen by whichever catch branch ran.
                activity.showMessageDialog(errorResId);
            }
        }

        @Override
        protected void onCancelled() {
            // State is reset only if this task is still current, or if cancelLoginTask already
            // cleared the field. A task cancelled after a newer one started therefore leaves the
            // newer task's field and dialog alone.
            if (activity.loginTask == this || activity.loginTask == null) {
                activity.loginTask = null;
                activity.showProgressDialog(false);
            }
        }

    }
}
