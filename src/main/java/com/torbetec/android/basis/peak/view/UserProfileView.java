/*
 * Inflates the profile form, fills it from a WebUserInfo, and reads the trimmed names and e-mail
 * back. validate marks each failed field (red label, error background, visible error text) and
 * reports the labels' window positions, so the caller can scroll to the first one. The editable
 * flag and the view's enabled state together decide whether the e-mail and password can be
 * changed; setEditable and setEnabled each combine both, so the order in which they are called
 * does not matter.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;

import java.util.PriorityQueue;

/**
 * View used to display and edit the user's account (first and last name, e-mail and password).
 * When not editable, the e-mail is shown read-only and the password is hidden; only the names are
 * then checked and read back.
 */
public class UserProfileView extends LinearLayout {
    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView emailLabel;
    private TextView passwordLabel;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * Starts true, so until setEditable(false) is called the e-mail and password are checked by
     * validate.
     */
    private boolean editable = true;
    /**
     * The first-name label's colour from the layout; clearError restores every label to it after
     * showError has turned the label red.
     */
    private int labelColor;

    public UserProfileView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.user_profile, this, true);

        // In the layout editor only the inflated layout is shown; the child views are not looked
        // up, so the fields stay null.
        if (isInEditMode()) {
            return;
        }
        firstNameLabel = (TextView) findViewById(R.id.register_first_name_text);
        lastNameLabel = (TextView) findViewById(R.id.register_last_name_text);
        emailLabel = (TextView) findViewById(R.id.register_email_text);
        passwordLabel = (TextView) findViewById(R.id.register_password_text);
        firstNameEdit = (EditText) findViewById(R.id.register_first_name_edit);
        lastNameEdit = (EditText) findViewById(R.id.register_last_name_edit);
        emailEdit = (EditText) findViewById(R.id.register_email_edit);
        passwordEdit = (EditText) findViewById(R.id.register_password_edit);
        labelColor = firstNameLabel.getCurrentTextColor();
    }

    /**
     * Not editable: the e-mail can't be changed here and the password is not shown.
     */
    public final void setEditable(final boolean editable) {
        this.editable = editable;
        // Combined with isEnabled so that making the form editable while the view is disabled does
        // not enable the e-mail field.
        emailEdit.setEnabled(editable && isEnabled());
        final int passwordVisibility = editable ? View.VISIBLE : View.GONE;
        passwordLabel.setVisibility(passwordVisibility);
        passwordEdit.setVisibility(passwordVisibility);
        if (!editable) {
            // Hides a password error left by an earlier validate, since its field is no longer
            // shown.
            findViewById(R.id.register_password_error).setVisibility(View.GONE);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        firstNameEdit.setEnabled(enabled);
        lastNameEdit.setEnabled(enabled);
        // The e-mail and password are enabled only when the view is both enabled and editable.
        emailEdit.setEnabled(enabled && editable);
        passwordEdit.setEnabled(enabled && editable);
    }

    public final void setUserInfo(final WebUserInfo userInfo) {
        // A null info leaves every field unchanged; a null profile keeps the names but still sets
        // the e-mail.
        if (userInfo == null) {
            return;
        }
        if (userInfo.profile != null) {
            firstNameEdit.setText(userInfo.profile.first_name);
            lastNameEdit.setText(userInfo.profile.last_name);
        }
        emailEdit.setText(userInfo.email);
    }

    public final String getFirstName() {
        return firstNameEdit.getText().toString().trim();
    }

    public final String getLastName() {
        return lastNameEdit.getText().toString().trim();
    }

    public final String getEmail() {
        return emailEdit.getText().toString().trim();
    }

    public final String getPassword() {
        // Not trimmed, unlike the other getters, so spaces are part of the password and a password
        // of spaces passes the empty check.
        return passwordEdit.getText().toString();
    }

    /**
     * Returns the window y position of each failed field's label. The queue is a min-heap, so
     * peek() gives the topmost error. An empty queue means all fields passed. The e-mail checks
     * are the rough ones of the login screen.
     */
    public final PriorityQueue<Integer> validate() {
        PriorityQueue<Integer> errors = new PriorityQueue<Integer>();
        // All four fields are reset first, so errors from an earlier call do not remain on fields
        // that now pass or are no longer checked.
        clearError(firstNameEdit, firstNameLabel, R.id.register_first_name_error);
        clearError(lastNameEdit, lastNameLabel, R.id.register_last_name_error);
        clearError(emailEdit, emailLabel, R.id.register_email_error);
        clearError(passwordEdit, passwordLabel, R.id.register_password_error);

        if (getFirstName().length() == 0) {
            errors.add(showError(firstNameEdit, firstNameLabel, R.id.register_first_name_error, R.string.register_first_name_error_message));
        }
        if (getLastName().length() == 0) {
            errors.add(showError(lastNameEdit, lastNameLabel, R.id.register_last_name_error, R.string.register_last_name_error_message));
        }
        if (editable) {
            final String email = getEmail();
            if (email.length() == 0) {
                errors.add(showError(emailEdit, emailLabel, R.id.register_email_error, R.string.login_provide_email_error));
            } else if (!email.contains("@")) {
                errors.add(showError(emailEdit, emailLabel, R.id.register_email_error, R.string.login_email_format_error_ampersand));
            } else if (!email.contains(".")) {
                errors.add(showError(emailEdit, emailLabel, R.id.register_email_error, R.string.login_email_format_error_dot));
            }
            // The password is required only in editable mode, when its field is visible.
            if (getPassword().length() == 0) {
                errors.add(showError(passwordEdit, passwordLabel, R.id.register_password_error, R.string.login_provide_password_error));
            }
        }
        return errors;
    }

    /**
     * Marks the e-mail as taken (rejected by the server) and returns the window y position of its
     * label.
     */
    public final int getErrorPosition() {
        // Shows the taken-e-mail error without clearing the others; the next validate call resets
        // it.
        return showError(emailEdit, emailLabel, R.id.register_email_error, R.string.register_email_taken_error_message);
    }

    private int showError(EditText editText, TextView textView, int errorId, int errorString) {
        editText.setBackgroundResource(R.drawable.background_edit_text_error);
        textView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        TextView errorTextView = (TextView) findViewById(errorId);
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(getResources().getString(errorString));
        int[] position = new int[2];
        // The label's window y position is what validate collects and getErrorPosition returns.
        textView.getLocationInWindow(position);
        return position[1];
    }

    private void clearError(EditText editText, TextView textView, int errorId) {
        // Puts the field back to its normal background and hides its error text.
        editText.setBackgroundResource(R.drawable.background_edit_text);
        textView.setTextColor(labelColor);
        findViewById(errorId).setVisibility(View.GONE);
    }
}
