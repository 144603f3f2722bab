/*
 * Collects an email address and requests a password reset for it. The entered text passes three
 * checks on the UI thread. A ResetPasswordTask then calls the web controller in the background
 * while a shared progress dialog is shown. Success shows a confirmation dialog whose OK button
 * closes the activity; failure shows an error dialog with the message captured during the request.
 * resetTask holds the task in flight, and pausing the activity or cancelling the progress dialog
 * cancels it.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.core.Log;

import java.io.IOException;

import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {
    private EditText emailField;
    private ResetPasswordTask resetTask;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);

        emailField = (EditText) this.findViewById(R.id.login_email_edit);
        String email = getIntent().getStringExtra("email");
        // A prefilled email from the launching intent is used only when it is non-empty; a missing
        // extra gives null, which isEmpty also treats as empty.
        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Clears the hint on both gaining and losing focus, so the hint does not return once
            // the field has been focused.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ((EditText) view).setHint("");
            }
        });
        final ForgotPasswordActivity activity = this;
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits the same way as the button, passing a null
                // view; returning false lets the default editor handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.resetPassword(null);
                }
                return false;
            }
        });

        Global.INSTANCE.mixPanel.track("ResetPasswordScreen", new JSONObject());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels an in-flight request, so its result dialogs are not shown
        // while the activity is paused.
        cancelReset();
    }

    /**
     * Cancelling makes AsyncTask call onCancelled instead of onPostExecute. resetTask is cleared
     * here first, and onCancelled treats a null resetTask as permission to dismiss the progress
     * dialog.
     */
    final void cancelReset() {
        if (resetTask != null) {
            resetTask.cancel(true);
            resetTask = null;
        }
    }

    private void showErrorDialog(String errMsg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMsg);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public void resetPassword(View view) {
        Global.INSTANCE.mixPanel.track("PasswordResetRequest", null);
        String email = emailField.getText().toString();

        // The checks run in order and stop at the first failure: "" reports a missing email,
        // "user.example" reports a missing @, and "user@example" reports a missing dot.
        if (email.length() == 0) {
            showErrorDialog(getString(R.string.login_provide_email_error));
        } else if (!email.contains("@")) {
            showErrorDialog(getString(R.string.login_email_format_error_ampersand));
        } else if (!email.contains(".")) {
            showErrorDialog(getString(R.string.login_email_format_error_dot));
        } else {
            resetTask = new ResetPasswordTask(email);
            resetTask.execute();
        }
    }

    /**
     * Closes the screen without sending a request; the View parameter lets the method serve as a
     * click handler.
     */
    public void goBack(View view) {
        finish();
    }

    class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private String errorMessage;

        private String email;

        ResetPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is built once and reused for later tasks. Touches outside it are
            // ignored, so its cancel listener fires only from the back key.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ForgotPasswordActivity.this, R.style.Theme_Basis_Dialog_Alert_Native);
                progressDialog.setMessage(ForgotPasswordActivity.this.getResources().getString(R.string.requesting_password_reset));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelReset();
                    }
                });
            }
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            return requestReset();
        }

        /**
         * setFlags is given a bare value before the call. IOException must be caught before the
         * general Exception branch so that I/O failures get their own message; any other exception
         * is logged as a warning.
         */
        private Boolean requestReset() {
            try {
                WebController.Caller caller = Global.INSTANCE.web.newCaller();
                caller.setFlags(2);
                caller.resetPassword(email);
            } catch (IOException e) {
                errorMessage = getResources().getString(R.string.loading_details_failed);
                return false;
            } catch (Exception e) {
                Log.warn("ForgotPasswordActivity", null, e);
                errorMessage = getResources().getString(R.string.login_error);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clearing resetTask first records that no request is running, so a later pause has
            // nothing to cancel.
            resetTask = null;
            if (progressDialog != null)
                progressDialog.dismiss();
            if (success) {
                final Dialog confirmationDialog = new Dialog(ForgotPasswordActivity.this);
                confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmationDialog.setContentView(R.layout.message_dialog_layout);
                TextView title = ((TextView) confirmationDialog.findViewById(R.id.dialog_title_textview));
                TextView message = ((TextView) confirmationDialog.findViewById(R.id.dialog_message_textview));
                title.setText(R.string.reset_request_success);
                message.setText(R.string.reset_request_message);
                // A transparent window background leaves only the custom layout visible. The
                // dialog cannot be dismissed by back or by outside touches, so OK is the only way
                // out, and OK also finishes the activity.
                confirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                confirmationDialog.setCancelable(false);
                confirmationDialog.setCanceledOnTouchOutside(false);
                Button ok = (Button) confirmationDialog.findViewById(R.id.message_dialog_button_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmationDialog.dismiss();
                        finish();
                    }
                });
                confirmationDialog.show();
            } else {
                showErrorDialog(errorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog only when this task is still the current one or no task is
            // recorded, so cancelling an older task leaves a newer task's progress dialog showing.
            if (resetTask == this || resetTask == null) {
                resetTask = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
