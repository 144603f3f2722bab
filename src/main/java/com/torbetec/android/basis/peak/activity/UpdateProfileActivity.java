/*
 * Shows the signed-in user's profile and metrics for editing and saves changes back to the web
 * service. onResume starts GetUserDataTask, which fetches the user info on a background thread
 * into the shared userInfo field. On success that task fills the views and enables the update
 * button. The button validates both views, then runs UpdateUserDataTask, which builds a
 * UserProfile from the view values plus userInfo.id, sends it and finishes the screen on success.
 * onPause cancels whichever task is running, so each resume starts a fresh fetch.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.view.UserMetricsView;
import com.torbetec.android.basis.peak.view.UserProfileView;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.UserProfile;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.PriorityQueue;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends BasisActivity {

    private UserProfileView profileView;
    private UserMetricsView metricsView;
    private TextView userNameView;
    private TextView lastSyncView;
    private ProgressBar progressBar;
    /**
     * Created in onResume and cleared in onPause; a new instance is made on each resume because an
     * AsyncTask instance can be executed only once.
     */
    private GetUserDataTask getUserDataTask;
    /**
     * Set when an update starts, and cleared either by onPause or by the progress dialog's cancel
     * listener.
     */
    private UpdateUserDataTask updateUserDataTask;
    /**
     * Result of the last successful fetch, written from the background thread; the update task
     * reads its id and compares its values with the edited ones, so an update must not run before
     * a fetch has succeeded.
     */
    private WebUserInfo userInfo;
    /**
     * Disabled while data loads and enabled only after a successful fetch, which keeps an update
     * from running without userInfo.
     */
    private Button updateButton;

	/**
	 * Validates the form, then either starts the update or scrolls to the first invalid field.
	 */
	final private View.OnClickListener updateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// The values in each queue are used as vertical scroll offsets of fields that failed
			// validation; an empty queue means that view is valid.
			final PriorityQueue<Integer> messageIds = profileView.validate();
			final PriorityQueue<Integer> metricsViewMessageIds = metricsView.validate();
			
			if (messageIds.size() > 0 || metricsViewMessageIds.size() > 0) {
				final ScrollView scrollView = (ScrollView) findViewById(R.id.user_registration_scrollview);
				// Profile errors take priority over metrics errors; peek returns the smallest
				// value, so with errors at 120 and 480 the view scrolls to 120, the topmost one.
				if (messageIds.size() > 0) {
					scrollView.scrollTo(0, messageIds.peek());
				} else {
					scrollView.scrollTo(0, metricsViewMessageIds.peek());
				}
			} else {
				// A new task is made on every click, since an AsyncTask instance can run only
				// once.
				updateUserDataTask = new UpdateUserDataTask();
				updateUserDataTask.execute();				
			}
		}

	};

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_settings);
        this.showMessage(R.string.profile);

        profileView = (UserProfileView) findViewById(R.id.profile_view);
        profileView.setEditable(false);
        metricsView = (UserMetricsView) findViewById(R.id.metrics_view);
		updateButton = (Button) findViewById(R.id.update_btn);
		updateButton.setOnClickListener(updateClickListener);
		TextView changePasswordLink = (TextView)findViewById(R.id.register_password_change);
		// The password link is optional in the layout, so its listener is attached only when the
		// view exists.
		if (changePasswordLink != null) {
			changePasswordLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Global.INSTANCE.mixPanel.track("ChangePasswordLink", new JSONObject());
					final Intent intent = new Intent(UpdateProfileActivity.this, ChangePasswordActivity.class);
			        UpdateProfileActivity.this.startActivity(intent);
				}
			});
		}
        userNameView = (TextView) findViewById(R.id.user_name_textview);
        lastSyncView = (TextView) findViewById(R.id.last_sync_textview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The data is fetched again on every resume, because onPause cancels and drops any earlier
        // fetch.
        getUserDataTask = new GetUserDataTask();
        getUserDataTask.execute();
        // A JSON failure while building the analytics properties is only logged and does not
        // affect the screen.
        try {
        	JSONObject properties = new JSONObject();
        	properties.put("Target", "Profile");
        	Global.INSTANCE.mixPanel.track("NavSettings", properties);
        } catch (JSONException e) {
        	Log.error("UpdateProfileActivity", "JSONException: " + e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt the background thread; AsyncTask then calls onCancelled
        // instead of onPostExecute, so views are not updated after pausing.
        if (getUserDataTask != null) {
            getUserDataTask.cancel(true);
            getUserDataTask = null;
        }
        if (updateUserDataTask != null) {
            updateUserDataTask.cancel(true);
            updateUserDataTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        switch (item.getItemId()) {
        // The home (up) button tracks the event and closes the screen, returning true to mark the
        // item as handled.
        case android.R.id.home:
        	Global.INSTANCE.mixPanel.track("NavGoHome", new JSONObject());
        	finish();
            selected = true;
            break;
        default:
            selected = super.onOptionsItemSelected(item);
            break;
        }
        return selected;
    }

    /**
     * Loads the user info off the main thread; doInBackground returns a Boolean success flag,
     * which onPostExecute uses either to fill the views or to report failure.
     */
    class GetUserDataTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUserData();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object booleanResult) {
            // Never null, because fetchUserData returns true or false on every path.
            Boolean success = (Boolean) booleanResult;
            progressBar.setVisibility(View.GONE);
            if (success) {
            	updateButton.setEnabled(true);
                profileView.setEnabled(success);
            	profileView.setUserInfo(userInfo);
            	metricsView.setUserInfo(userInfo);
            	userNameView.setText(userInfo.profile.first_name);
            	// When the last sync time equals the join time, no sync is treated as having
            	// happened, and a fixed message is shown instead of a date.
            	if (userInfo.last_synced != userInfo.profile.joined) {
            		// last_synced is in seconds and Date takes milliseconds, so 1,500 seconds
            		// becomes 1,500,000 ms.
            		Date date = new Date(userInfo.last_synced * 1000L);
            		lastSyncView.setText(ProfileUtil.buildFormattedDateHtml(getString(R.string.last_sync_preface), date));
            	} else {
            		lastSyncView.setText(String.format(getString(R.string.last_sync_not_data)));
            	}
            } else {
            	// This dialog cannot be dismissed by back or by touch; its only button finishes
            	// the screen, since nothing can be edited without userInfo.
            	AlertDialog.Builder builder = new AlertDialog.Builder(UpdateProfileActivity.this);
            	builder.setTitle(R.string.loading_title_failed)
            	.setMessage(R.string.loading_details_failed);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
                });
            	AlertDialog dialog = builder.create();
            	dialog.setCancelable(false);
            	dialog.show();
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
        	// Blocks updates and editing while loading, so nothing runs against a missing
        	// userInfo.
        	updateButton.setEnabled(false);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setClickable(false);
            profileView.setEnabled(false);
        }

        /**
         * Stores the result in the outer userInfo field from the background thread and reports
         * success; any exception is logged and becomes false.
         */
        private Boolean fetchUserData() {
            final WebController webController = Global.INSTANCE.web;
            boolean success = true;
            try {
                final WebController.Caller caller = webController.newCallerWithListener(0, null);
                caller.setFlags(2);
                userInfo = caller.getUserInfo();
            } catch (Exception e) {
                Log.error("UpdateProfileActivity", "Failed to fetch data " + e);
                success = false;
            }

            return success;
        }

        @Override
        protected void onCancelled() {
            // Only hides the spinner; the update button stays disabled because no data arrived.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the edited profile off the main thread while a progress dialog is shown;
     * doInBackground returns userInfo on success or null on failure.
     */
    private class UpdateUserDataTask extends AsyncTask {
        private ProgressDialog progressDialog;
        
        @Override
        protected Object doInBackground(Object[] params) {
            return updateProfile();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Object booleanResult) {
        	WebUserInfo webUserInfo = (WebUserInfo) booleanResult;
            // cancel(), unlike dismiss(), also fires the cancel listener set in onPreExecute,
            // which clears updateUserDataTask; cancelling a task that has already finished has no
            // effect.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            // On success a toast is shown and the screen closes; on failure a dismissible dialog
            // is shown and the form is left as it was.
            if (webUserInfo != null) {
            	CharSequence message = getString(R.string.update_profile_success);
    			Toast.makeText(UpdateProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                UpdateProfileActivity.this.finish();
            } else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(UpdateProfileActivity.this);
            	builder
            	.setTitle(R.string.loading_title_failed)
            	.setMessage(R.string.loading_details_failed)
            	;
            	AlertDialog dialog = builder.create();
            	dialog.setCanceledOnTouchOutside(true);
            	dialog.show();
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(UpdateProfileActivity.this, R.style.Theme_Basis_Dialog_Alert_Native);
            progressDialog.setMessage(UpdateProfileActivity.this.getResources().getString(R.string.profile_updating));
            progressDialog.setIndeterminate(true);
            // Touching outside does not close the dialog, but back does, and that cancels the
            // running update through the listener below.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
                public void onCancel(DialogInterface dialog) {
                    if (updateUserDataTask != null) {
                    	updateUserDataTask.cancel(true);
                    	updateUserDataTask = null;
                    }
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            // dismiss() closes the dialog without firing its cancel listener.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Builds a UserProfile holding only the fields this screen edits, records which of them
         * changed for analytics, and then sends it. Returns the previously fetched userInfo as the
         * success marker, or null when one of the caught exceptions occurs.
         */
        private WebUserInfo updateProfile() {
            WebUserInfo webUserInfo = null;
            try {
            	UserProfile profile = new UserProfile();
            	// The id comes from the fetched userInfo, so this needs a completed
            	// GetUserDataTask.
            	profile.id = userInfo.id;
            	profile.profile = new com.torbetec.android.basis.peak.web.data.user.Profile();
            	profile.profile.first_name = profileView.getFirstName();
            	profile.profile.last_name = profileView.getLastName();
            	profile.anatomy = new com.torbetec.android.basis.peak.web.data.user.Anatomy();
            	profile.anatomy.dob = metricsView.getDob();
            	profile.anatomy.gender = metricsView.getGender();
            	profile.settings = new com.torbetec.android.basis.peak.web.data.user.Settings();
            	profile.settings.units = metricsView.getUnitPreference();
            	// Converts centimetres to inches: 180 cm becomes about 70.9.
            	profile.anatomy.height = metricsView.getHeightCm() / 2.54f;
            	// Scales the weight by 2.20462, the pounds-per-kilogram factor, so 70 becomes
            	// about 154.3.
            	profile.anatomy.weight = metricsView.getWeight() * 2.20462f;
            	Calendar calendar = Calendar.getInstance();
            	TimeZone timeZone = calendar.getTimeZone();
            	// The device's current time zone ID is sent with every update.
            	profile.settings.timezone = timeZone.getID();

            	try {
	            	JSONObject properties = new JSONObject();
	            	// Each flag is true when the new value differs from the fetched one;
	            	// WeightDelta is the signed change, so 154.3 against 150 gives about 4.3.
	            	properties.put("FirstName", !profile.profile.first_name.equals(userInfo.profile.first_name));
	            	properties.put("LastName", !profile.profile.last_name.equals(userInfo.profile.last_name));
	            	properties.put("Gender", !profile.anatomy.gender.equals(userInfo.anatomy.gender));
	            	properties.put("DateOfBirth", profile.anatomy.dob != userInfo.anatomy.dob);
	            	properties.put("UnitPreference", !profile.settings.units.equals(userInfo.settings.units));
	            	properties.put("Height", profile.anatomy.height != userInfo.anatomy.height);
	            	properties.put("Weight", profile.anatomy.weight != userInfo.anatomy.weight);
	            	properties.put("WeightDelta", profile.anatomy.weight - userInfo.anatomy.weight);
	            	// The event is sent before the server call, so it is recorded even when the
	            	// update then fails.
	            	Global.INSTANCE.mixPanel.track("AdjustProfile", properties);
	            } catch (JSONException e) {
	            	Log.error("UpdateProfileActivity", "JSONException: " + e.getMessage());
	            }

            	// An exception here skips the remaining lines and leaves webUserInfo null, which
            	// onPostExecute reports as a failure.
            	Global.INSTANCE.web.newCaller().updateProfile(profile);
            	// refresh user properties in case they have change
    			JSONObject userProperties = MixPanelUtil.buildUserProperties(userInfo);
    			Global.INSTANCE.mixPanel.registerSuperProperties(userProperties);
            	webUserInfo = userInfo;
            } catch (UnsupportedEncodingException e) {
                Log.error("UpdateProfileActivity", "UnsupportedEncodingException " + e.getMessage());
            } catch (IOException | AuthenticationException e) {
                Log.error("UpdateProfileActivity", "IOException: " + e.getMessage());
            } catch (JSONException e) {
            	Log.error("UpdateProfileActivity", "JSONException: " + e.getMessage());
            }
            return webUserInfo;
        }

    }

    public void onClickGender(final View view) {}

    public void onClickUnit(final View view) {}


}
