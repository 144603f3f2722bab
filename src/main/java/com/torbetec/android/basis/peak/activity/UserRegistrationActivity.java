/*
 * Registers a new account from the profile and metrics forms, then logs in and moves on to the
 * scan screen. registerUser validates both views and asks EmailVerificationService to check the
 * email; only a positive result starts UserRegistrationTask. That task sends the new user info,
 * logs in with the same credentials, sets up the analytics identity, registers the device for push
 * messaging and logs in the playground manager. onPostExecute then either starts MIGScanActivity
 * or shows a failure dialog. The destroyed flag and onDestroy keep dialogs from being shown on a
 * destroyed activity or left over after it.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.gcm.GCMUtil;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.service.CompletionHandler;
import com.torbetec.android.basis.peak.service.EmailVerificationService;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.view.UserMetricsView;
import com.torbetec.android.basis.peak.view.UserProfileView;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.basis.peak.web.data.user.Profile;
import com.torbetec.android.basis.peak.web.data.user.Settings;
import com.torbetec.android.core.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.PriorityQueue;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationActivity extends OverlayActivity {

	/**
	 * Filled by the object graph in onCreate; both stay null until that inject call has run.
	 */
	@Inject
	EmailVerificationService emailService;
	@Inject
	PlaygroundManager playgroundManager;

	UserProfileView profileView;
	private UserMetricsView metricsView;
	private TextView coreMatricesDescView;
	UserRegistrationTask registrationTask;
	ScrollView scrollView;
	/**
	 * Set in onDestroy and checked before the failure dialog is shown, because the task can finish
	 * after the activity is gone.
	 */
	private boolean destroyed;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BasisApplication) getApplication()).getObjectGraph().inject(this);
		setContentView(R.layout.user_registration);

		scrollView = (ScrollView) findViewById(R.id.user_registration_scrollview);
		profileView = (UserProfileView) findViewById(R.id.profile_view);
		metricsView = (UserMetricsView) findViewById(R.id.metrics_view);
		coreMatricesDescView = (TextView) findViewById(R.id.core_matrices_desc);
		// The string resource holds HTML markup, which is rendered here as styled text.
		coreMatricesDescView.setText(Html.fromHtml(getString(R.string.register_core_metrics_accurate)));
        Tracking.trackEvent("NUXRegLoad");

	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// The progress dialog belongs to the task, so it is dismissed here to keep it from
		// outliving the activity's window.
		if (registrationTask != null && registrationTask.progressDialog != null && registrationTask.progressDialog.isShowing()) {
			registrationTask.progressDialog.dismiss();
		}
		super.onDestroy();
	}

	public void registerUser(final View view) {
        Tracking.trackEvent("NUXRegSubmit");
		PriorityQueue<Integer> messageIds = profileView.validate();
		PriorityQueue<Integer> metricsViewMessageIds = metricsView.validate();

		// Profile errors are scrolled to first; peek gives the smallest offset, so the topmost
		// failing field is shown.
		if (messageIds.size() > 0 || metricsViewMessageIds.size() > 0) {
			if (messageIds.size() > 0) {
				scrollView.scrollTo(0, messageIds.peek());
			} else {
				scrollView.scrollTo(0, metricsViewMessageIds.peek());
			}
		} else {
			// Registration waits for the email check; its callbacks may arrive off the main
			// thread, so each one posts its UI work through runOnUiThread.
			emailService.verifyEmail(profileView.getEmail(), new CompletionHandler() {

				@Override
				public void onError(Throwable e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No dialog is shown while the activity is finishing.
                            if (!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UserRegistrationActivity.this);
                                builder
                                    .setTitle(R.string.loading_title_failed)
                                    .setMessage(R.string.loading_details_failed)
                                ;
                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }
                        }
                    });


                }
					
				@Override
				public void onResult(Object result) {
					final Boolean b = (Boolean) result;
					UserRegistrationActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A false result means the email did not pass the check, and the view
							// scrolls to the position that the profile view reports for its error.
							if (!b) {
								int messageId = profileView.getErrorPosition();
								scrollView.scrollTo(0, messageId);
							} else {
								// A new task is made each time, since an AsyncTask instance runs
								// only once.
								registrationTask = new UserRegistrationTask();
								registrationTask.execute();
							}
						}
					});
					
				}
			});
			
			
		}

	}

	public void goToLogin(final View view) {
        Tracking.trackEvent("NUXRegLoginLink");
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP removes any activities above an existing LoginActivity; finish then closes
		// this screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void onClickGender(final View view) {
        Tracking.trackEvent("NUXRegGender");
    }

	public void onClickUnit(final View view) {
        Tracking.trackEvent("NUXRegUnits");
    }

	public void goBack(final View view) {
		finish();
	}

	/**
	 * Runs registerAndLogIn off the main thread while a progress dialog is shown; the result is
	 * the registered user info, or null on failure.
	 */
	class UserRegistrationTask extends AsyncTask {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(UserRegistrationActivity.this, R.style.Theme_Basis_Dialog_Alert_Native);
			progressDialog.setMessage(UserRegistrationActivity.this.getResources().getString(R.string.register_registering));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Backing out of the dialog cancels the task and clears registrationTask, so
			// onPostExecute does not run.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (registrationTask != null) {
						registrationTask.cancel(true);
						registrationTask = null;
					}
				}
			});
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return registerAndLogIn();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			WebUserInfo webUserInfo = (WebUserInfo) result;
			if (progressDialog != null && progressDialog.isShowing()) {
				// cancel() also fires the listener above, which clears registrationTask;
				// cancelling a task that has already finished has no effect.
				progressDialog.cancel();
			}
			if (webUserInfo != null) {
				final Intent intent = new Intent(UserRegistrationActivity.this, MIGScanActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags replaces the earlier flags, so the intent carries NEW_TASK and
				// CLEAR_TASK, which start the scan screen in a new task and remove this screen
				// from the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				UserRegistrationActivity.this.startActivity(intent);
				finish();
			} else if (!destroyed) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UserRegistrationActivity.this);
				builder
						.setTitle(R.string.loading_title_failed)
						.setMessage(R.string.loading_details_failed);
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}

		/**
		 * Builds the user info from both views and sends it with updateUserInfo, then logs in with
		 * the same email and password. The login and identity steps run only after the send has
		 * returned.
		 */
		private WebUserInfo registerAndLogIn() {
            Exception e;
			try {
			    final WebController.Caller caller = Global.INSTANCE.web.newCaller();
                final WebUserInfo userInfo = new WebUserInfo();
			    userInfo.email = profileView.getEmail();
			    userInfo.password = profileView.getPassword();
			    userInfo.profile = new Profile();
			    userInfo.profile.first_name = profileView.getFirstName();
			    userInfo.profile.last_name = profileView.getLastName();
			    userInfo.anatomy = new Anatomy();
				userInfo.anatomy.dob = metricsView.getDob();
				userInfo.anatomy.gender = metricsView.getGender();
				userInfo.settings = new Settings();
				userInfo.settings.units = metricsView.getUnitPreference();
				// Same conversions as on the profile screen: 180 cm becomes about 70.9 inches, and
				// a weight of 70 becomes about 154.3.
				userInfo.anatomy.height = metricsView.getHeightCm() / 2.54f;
				userInfo.anatomy.weight = metricsView.getWeight() * 2.20462f;
				Calendar calendar = Calendar.getInstance();
				TimeZone timeZone = calendar.getTimeZone();
				userInfo.settings.timezone = timeZone.getID();
			    final WebUserInfo registeredUserInfo = caller.updateUserInfo(userInfo);
			    Global.INSTANCE.web.login(userInfo.email, userInfo.password);
				// The analytics properties come from the info the server returned, while identify
				// uses the email entered in the form.
				JSONObject userProperties = MixPanelUtil.buildUserProperties(registeredUserInfo);
				Global.INSTANCE.mixPanel.registerSuperProperties(userProperties);
				Global.INSTANCE.mixPanel.getPeople().identify(userInfo.email);
    	        Global.INSTANCE.mixPanel.identify(userInfo.email);
                GCMUtil.registerDevice((Context) UserRegistrationActivity.this);
                playgroundManager.login();
    	        return registeredUserInfo;
            } catch (AuthenticationException e2) {
                e = e2;
            } catch (IOException e3) {
                e = e3;
            } catch (JSONException e4) {
                e = e4;
            }
            // All three caught exception types end up here: the error is logged, and the null
            // result tells onPostExecute to show the failure dialog.
            Log.error("UserRegistrationActivity", null, e);
            return null;
		}
	}

}
