package com.torbetec.android.basis.peak.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;

/**
 * Changes the account password, from the profile screen's "change password" link. The current
 * password and the new one twice are sent with the user info (current_password, password,
 * confirm_password) in the background; the server checks the current one. On success the screen
 * closes, on failure it says so and stays.
 */
public class ChangePasswordActivity extends BasisActivity {

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button changeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(R.string.change_password_title);

        setContentView(R.layout.change_password);
        currentPasswordField = (EditText) findViewById(R.id.change_password_current_edit);
        newPasswordField = (EditText) findViewById(R.id.change_password_new_edit);
        confirmPasswordField = (EditText) findViewById(R.id.change_password_confirm_edit);
        changeButton = (Button) findViewById(R.id.change_password_button);
    }

    public void changePassword(View view) {
        final String currentPassword = currentPasswordField.getText().toString();
        final String newPassword = newPasswordField.getText().toString();
        final String confirmPassword = confirmPasswordField.getText().toString();

        if (currentPassword.length() == 0 || newPassword.length() == 0) {
            showErrorDialog(R.string.login_provide_password_error);
        } else if (!newPassword.equals(confirmPassword)) {
            showErrorDialog(R.string.change_password_mismatch);
        } else {
            changeButton.setEnabled(false);
            new ChangePasswordTask(currentPassword, newPassword, confirmPassword).execute();
        }
    }

    private void showErrorDialog(int messageResId) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(messageResId).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

        private final String currentPassword;
        private final String newPassword;
        private final String confirmPassword;

        ChangePasswordTask(String currentPassword, String newPassword, String confirmPassword) {
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                final WebController.Caller caller = Global.INSTANCE.web.newCaller();
                // Flag 2 bypasses the cache: it keys by path alone, so a PUT /api/user shortly after
                // a GET would otherwise be answered with the cached user and never reach the server.
                caller.setFlags(2);
                final WebUserInfo userInfo = caller.getUserInfo();
                userInfo.current_password = currentPassword;
                userInfo.password = newPassword;
                userInfo.confirm_password = confirmPassword;
                caller.saveUserInfo(userInfo);
                return true;
            } catch (IOException | AuthenticationException e) {
                Log.warn("ChangePasswordActivity", "Password change failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isFinishing()) {
                return;
            }
            if (success) {
                Toast.makeText(ChangePasswordActivity.this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                changeButton.setEnabled(true);
                showErrorDialog(R.string.change_password_failed);
            }
        }
    }
}
