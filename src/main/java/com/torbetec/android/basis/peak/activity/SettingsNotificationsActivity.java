/*
 * Shows and saves notification preferences: eight watch switches stored in the shared Persistent
 * object, and five account switches loaded from and sent to the web service. onCreate fills the
 * watch switches from storage before attaching the shared listener. onResume starts
 * GetUserDataTask until the account settings have loaded. onBackPressed compares every switch with
 * its stored value and, if any differ, saves them and starts UpdateUserDataTask. The update task
 * edits the fetched webNotifications object, so it needs a successful fetch first. onPause cancels
 * any running task, and the screen closes after a successful update or when nothing changed.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.Persistent;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.manager.PlaygroundManager;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.basis.peak.service.NotificationHelper;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebNotifications;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsNotificationsActivity extends BasisActivity {
	
	/**
	 * Filled by the object graph in onCreate, and must be set before the row-visibility checks
	 * that use it.
	 */
	@Inject public PlaygroundManager playgroundManager;
	
	/**
	 * Lets the anonymous listeners and dialog callbacks reach the activity.
	 */
	private SettingsNotificationsActivity activity = this;
	
	/**
	 * Account notification settings from the last successful fetch. It is null until
	 * GetUserDataTask succeeds, and it is also the object the update task edits and sends.
	 */
	private WebNotifications webNotifications;
	private GetUserDataTask getUserDataTask;
	private UpdateUserDataTask updateUserDataTask;
	/**
	 * Set once the fetch succeeds, so later resumes skip refetching and do not overwrite the
	 * user's unsaved edits to the account switches.
	 */
	private boolean accountSwitchesLoaded = false;
	/**
	 * True from the start of an update until it succeeds. A failed or cancelled update has already
	 * copied the new values into webNotifications, so only this flag makes the next back press
	 * count it as a change and send again.
	 */
	private boolean webUpdatePending = false;

	/**
	 * Account switches have no change listener and take their states only from webNotifications.
	 */
	private SwitchCompat weeklyNotificationsSwitch;
	private SwitchCompat dailySuccessSwitch;
	private SwitchCompat unlockHabitSwitch;
	private SwitchCompat weeklySuccessSwitch;
	private SwitchCompat closeGoalSwitch;
	
	/**
	 * Watch switches mirrored in Persistent; all of them share checkedChangeListener.
	 */
	private SwitchCompat notificationsDisplaySwitch;
	private SwitchCompat notificationsBasisSwitch;
	private SwitchCompat notificationsPhoneSwitch;
	private SwitchCompat notificationsEmailSwitch;
	private SwitchCompat notificationsMessagesSwitch;
	private SwitchCompat notificationsCalendarSwitch;
	private SwitchCompat notificationsInstantMessageSwitch;
	private SwitchCompat notificationsOtherSwitch;
	private ImageView notificationOtherFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((ObjectGraphProvider)getApplication()).getObjectGraph().inject(this);

		setContentView(R.layout.notifications_settings);
		showMessage(R.string.notifications);

		weeklyNotificationsSwitch = (SwitchCompat) this
			.findViewById(R.id.weekly_notifications_switch);
		dailySuccessSwitch = (SwitchCompat) this
			.findViewById(R.id.daily_success_switch);
		unlockHabitSwitch = (SwitchCompat) this
			.findViewById(R.id.unlock_habit_switch);
		weeklySuccessSwitch = (SwitchCompat) this
			.findViewById(R.id.weekly_success_switch);
		closeGoalSwitch = (SwitchCompat) this
			.findViewById(R.id.close_goal_switch);
		
		// Each switch gets its stored state before its listener is attached, so loading stored
		// values does not set off the cascade in checkedChangeListener.
		Persistent persistent = Global.INSTANCE.persistent;
		
		notificationsDisplaySwitch = (SwitchCompat)findViewById(R.id.notifications_display_switch);
		notificationsDisplaySwitch.setChecked(persistent.isWatchNotificationsAll());
		notificationsDisplaySwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		notificationsBasisSwitch = (SwitchCompat)findViewById(R.id.notifications_basis_switch);
		notificationsBasisSwitch.setChecked(persistent.isWatchNotificationsBasis());
		notificationsBasisSwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		notificationsPhoneSwitch = (SwitchCompat)findViewById(R.id.notifications_phone_switch);
		notificationsPhoneSwitch.setChecked(persistent.isWatchNotificationsPhone());
		notificationsPhoneSwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		notificationsEmailSwitch = (SwitchCompat)findViewById(R.id.notifications_email_switch);
		notificationsEmailSwitch.setChecked(persistent.isWatchNotificationsEmail());
		notificationsEmailSwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		notificationsMessagesSwitch = (SwitchCompat)findViewById(R.id.notifications_messages_switch);
		notificationsMessagesSwitch.setChecked(persistent.isWatchNotificationsMessages());
		notificationsMessagesSwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		notificationsCalendarSwitch = (SwitchCompat)findViewById(R.id.notifications_calendar_switch);
		notificationsCalendarSwitch.setChecked(persistent.isWatchNotificationsCalendar());
		notificationsCalendarSwitch.setOnCheckedChangeListener(checkedChangeListener);

		// Only the row's visibility depends on this check; its switch is still loaded, and it is
		// still compared on back press.
		if(playgroundManager.isInstantMessageEnabled(this)) {
			findViewById(R.id.notifications_instant_message).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.notifications_instant_message).setVisibility(View.GONE);
		}
		notificationsInstantMessageSwitch = (SwitchCompat)findViewById(R.id.notifications_instant_message_switch);
		notificationsInstantMessageSwitch.setChecked(persistent.isWatchNotificationsInstantMessages());
		notificationsInstantMessageSwitch.setOnCheckedChangeListener(checkedChangeListener);

		if(playgroundManager.isOtherNotificationEnabled(this)) {
			findViewById(R.id.notifications_other).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.notifications_other).setVisibility(View.GONE);
		}

		notificationsOtherSwitch = (SwitchCompat)findViewById(R.id.notifications_other_switch);
		notificationsOtherSwitch.setChecked(persistent.isWatchNotificationsOthers());
		notificationsOtherSwitch.setOnCheckedChangeListener(checkedChangeListener);

		// The filter icon opens the per-app list whatever the state of the other-notifications
		// switch.
		notificationOtherFilter = (ImageView)findViewById(R.id.notification_other_filter);
		notificationOtherFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SettingsNotificationsActivity.this, AppWhitelistActivity.class);
				startActivity(intent);
			}
		});
		
		return;
	}
	
	public void setControlsEnabled(boolean enabled) {
		notificationsDisplaySwitch.setEnabled(false);
		notificationsBasisSwitch.setEnabled(false);
		notificationsPhoneSwitch.setEnabled(false);
		notificationsEmailSwitch.setEnabled(false);
		notificationsMessagesSwitch.setEnabled(false);
		notificationsCalendarSwitch.setEnabled(false);
		notificationsInstantMessageSwitch.setEnabled(false);
		notificationsOtherSwitch.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The task is created again on each resume until the account switches have loaded, because
		// an AsyncTask runs only once and onPause cancels and drops the previous one.
		if (!accountSwitchesLoaded) {
			getUserDataTask = new GetUserDataTask();
			getUserDataTask.execute();
		}
		
		String LOG_TAG = "SettingsNotificationsActivity";
		
		// An analytics failure is only logged, so it cannot stop the screen from resuming.
		try {
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Target", "Notifications");
			Global.INSTANCE.mixPanel.track("NavSettings", jsonObject);
			
		} catch (JSONException e) {
			Log.error(LOG_TAG, "JSONException: " + e.getMessage());
		}
 
		
		// With unsupported watch firmware, OK sends the user to the device section of
		// MainActivity, clearing the activities above it.
		if(NotificationHelper.isWatchVersionSupported() == false)
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.notification_firmware_alert_title)
				.setMessage(R.string.notification_firmware_alert_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						Intent intent = new Intent(activity, MainActivity.class);
					 intent.putExtra("device_section", true);
		               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		               activity.startActivity(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setControlsEnabled(false);
					}
				}).create().show();
		}
		else if (notificationsDisplaySwitch.isChecked() && !NotifyUtil.isNotificationListenerEnabled(this)) {
			// Reached only with supported firmware: if watch notifications are on but listener
			// access is missing, the prompt is offered, and false keeps this screen open whichever
			// button is chosen.
			createAccessDialog(false).show();
		}

		return;
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		// A cancelled AsyncTask does not run onPostExecute, so neither task touches switches or
		// dialogs after the pause.
		if (getUserDataTask != null) {
			
			getUserDataTask.cancel(true);
			getUserDataTask = null;
		}
		
		if (updateUserDataTask != null) {
			
			updateUserDataTask.cancel(true);
			updateUserDataTask = null;
		}
		
		return;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:{
			Global.INSTANCE.mixPanel.track("NavGoHome", new JSONObject());
			// Up navigation goes through onBackPressed, so the same save check runs instead of
			// simply closing the screen.
			onBackPressed();
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	/**
	 * Builds the prompt for notification-listener access but does not show it. OK opens the system
	 * listener settings in a new task. With finishActivity true, both buttons also close this
	 * screen, which is how the path after a save ends.
	 */
	private Dialog createAccessDialog(final boolean finishActivity) {
		return (new AlertDialog.Builder(this)
			.setTitle(R.string.notification_access_alert_title).setMessage(
					R.string.notification_access_alert_message)
			.setPositiveButton(android.R.string.ok,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(
								android.content.DialogInterface dialog,
								int whichButton) {
							Intent intent = NotifyUtil
									.createNotificationListenerSettingsIntent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
							if (finishActivity) {
								activity.finish();
							}
						}
					})
			.setNegativeButton(android.R.string.cancel,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(
								android.content.DialogInterface dialog,
								int whichButton) {
							if (finishActivity) {
								activity.finish();
							}
						}
					}).create());
	}

	@Override
	public void onBackPressed() {
		
		boolean modified = false;
		
		Persistent persistent = Global.INSTANCE.persistent;
		
		// Each watch switch is compared with its stored value; a single difference is enough.
		modified |= (persistent.isWatchNotificationsAll() != notificationsDisplaySwitch.isChecked());
		modified |= (persistent.isWatchNotificationsBasis() != notificationsBasisSwitch.isChecked());
		modified |= (persistent.isWatchNotificationsPhone() != notificationsPhoneSwitch.isChecked());
		modified |= (persistent.isWatchNotificationsEmail() != notificationsEmailSwitch.isChecked());
		modified |= (persistent.isWatchNotificationsMessages() != notificationsMessagesSwitch.isChecked());
		modified |= (persistent.isWatchNotificationsCalendar() != notificationsCalendarSwitch.isChecked());
		modified |= (persistent.isWatchNotificationsInstantMessages() != notificationsInstantMessageSwitch.isChecked());
		modified |= (persistent.isWatchNotificationsOthers() != notificationsOtherSwitch.isChecked());

		// Account switches count only after a fetch has filled webNotifications, and
		// webUpdatePending forces another send after an update that did not succeed.
		modified |= (webNotifications != null && (
				webNotifications.sleep_newsletter.email != weeklyNotificationsSwitch.isChecked() ||
				webNotifications.unlock_habit.mobile != unlockHabitSwitch.isChecked() ||
				webNotifications.daily_goal_reached.mobile != dailySuccessSwitch.isChecked() ||
				webNotifications.habit_quota_met.mobile != weeklySuccessSwitch.isChecked() ||
			    webNotifications.must_do_today.mobile != closeGoalSwitch.isChecked() ||
			    webUpdatePending
			));
		
		if (modified) {

			persistent = Global.INSTANCE.persistent;
			// Every watch value is written even if only one changed. The analytics super
			// properties are then registered again so they match the new state.
			persistent.setWatchNotificationsAll(notificationsDisplaySwitch.isChecked());
			persistent.setWatchNotificationsBasis(notificationsBasisSwitch.isChecked());
			persistent.setWatchNotificationsPhone(notificationsPhoneSwitch.isChecked());
			persistent.setWatchNotificationsEmail(notificationsEmailSwitch.isChecked());
			persistent.setWatchNotificationsMessages(notificationsMessagesSwitch.isChecked());
			persistent.setWatchNotificationsCalendar(notificationsCalendarSwitch.isChecked());
			persistent.setWatchNotificationsInstantMessages(notificationsInstantMessageSwitch.isChecked());
			persistent.setWatchNotificationsOthers(notificationsOtherSwitch.isChecked());
			MixPanelUtil.registerWatchSuperProperties();
			
			// When webNotifications is null, nothing is sent and finish is not called, so the
			// screen stays open with the watch values already saved.
			if (webNotifications != null) {

				// The screen is not closed here; the task decides that in onPostExecute.
				updateUserDataTask = new UpdateUserDataTask();
				updateUserDataTask.execute();
			}
			else {
				
				Log.error("SettingsNotificationsActivity", "Could not update notification settings");
			}
		}
		else {
			
			finish();
		}
		
		return;
	}
	
	// The display switch toggles all watch notification switches; turning on any other switch turns it back on.
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		// Set when a child switch turns the display switch on, so the display switch's own
		// callback does not copy its state to every other switch.
		boolean syncing = false;

		public void onCheckedChanged(CompoundButton s2, boolean isChecked) {

			isChecked = s2.isChecked();
			// Example: with the display switch off, turning Phone on sets syncing and checks the
			// display switch. That nested callback sees syncing, finds the display switch now on,
			// and clears syncing without touching the others. Turning a child switch off never
			// changes the display switch.
			if (syncing || s2 != notificationsDisplaySwitch) {
				if(isChecked && !notificationsDisplaySwitch.isChecked()) {
					syncing = true;
					notificationsDisplaySwitch.setChecked(true);
				}
				else {
					syncing = false;
				}
			}
			else {
				// The user toggled the display switch itself, so every watch switch follows it.
				// Their callbacks land in the branch above and only clear syncing, because the
				// display switch already matches.
				notificationsBasisSwitch.setChecked(isChecked);
				notificationsPhoneSwitch.setChecked(isChecked);
				notificationsEmailSwitch.setChecked(isChecked);
				notificationsMessagesSwitch.setChecked(isChecked);
				notificationsCalendarSwitch.setChecked(isChecked);
				notificationsInstantMessageSwitch.setChecked(isChecked);
				notificationsOtherSwitch.setChecked(isChecked);

				// The access prompt follows any user toggle of the display switch, on or off,
				// whenever listener access is missing.
				if (!NotifyUtil.isNotificationListenerEnabled(activity)) {
					createAccessDialog(false).show();

				}
			}
		}
	};

	/**
	 * Sends the account switches to the web service. It is started from onBackPressed and
	 * cancelled by onPause or by cancelling its progress dialog.
	 */
	private class UpdateUserDataTask extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog progressDialog;
		/**
		 * Captured on the UI thread so the background analytics event reports the value that was
		 * sent.
		 */
		private boolean emailChecked;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			return performUpdate();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			
			// The dialog may already be gone if the user cancelled it.
			if (progressDialog != null && progressDialog.isShowing()) {

				progressDialog.cancel();
			}

			// On success the pending flag is cleared. The screen then closes, unless watch
			// notifications are on without listener access; in that case the access prompt is
			// shown and closes the screen after either button.
			if (success) {
				
				webUpdatePending = false;
				Toast.makeText(SettingsNotificationsActivity.this, R.string.update_notifications_success, Toast.LENGTH_SHORT).show();
				
				if (notificationsDisplaySwitch.isChecked() && !NotifyUtil.isNotificationListenerEnabled(SettingsNotificationsActivity.this)) {
					
					createAccessDialog(true).show();
				}
				else {
					
					finish();
				}
			}
			else {
				// On failure the screen stays open with the edited values, and webUpdatePending
				// stays true, so the next back press tries again.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsNotificationsActivity.this);
				alertDialog.setTitle(R.string.loading_title_failed);
				alertDialog.setMessage(R.string.loading_details_failed);
				AlertDialog dialog = alertDialog.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsNotificationsActivity.this, R.style.Theme_Basis_Dialog_Alert_Native);
			progressDialog.setMessage(getResources().getString(R.string.notifications_updating));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			final UpdateUserDataTask task = this;
			// Cancelling the progress dialog cancels the task, so onPostExecute does not run and
			// the screen stays open.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					
					if (task.getActivity().updateUserDataTask != null) {

						task.getActivity().updateUserDataTask.cancel(true);
						task.getActivity().updateUserDataTask = null;
					}
					
				}
			});
			progressDialog.show();
			
			// The switch values are copied here on the UI thread rather than read from views in
			// doInBackground; webNotifications therefore holds the new values even if the send
			// fails.
			webNotifications.sleep_newsletter.email = weeklyNotificationsSwitch.isChecked();
			webNotifications.unlock_habit.mobile = unlockHabitSwitch.isChecked();
			webNotifications.daily_goal_reached.mobile = dailySuccessSwitch.isChecked();
			webNotifications.habit_quota_met.mobile = weeklySuccessSwitch.isChecked();
			webNotifications.must_do_today.mobile = closeGoalSwitch.isChecked();
			emailChecked = weeklyNotificationsSwitch.isChecked();
			webUpdatePending = true;
			
			return;
		}

		/**
		 * Returns true only if updateNotifications returned without throwing. The analytics event
		 * is sent only after that, and a failure while building it does not change the result.
		 */
		private Boolean performUpdate() {
			
			Boolean success = false;


			try {
				String LOG_TAG = "SettingsNotificationsActivity";
				Global.INSTANCE.web.newCaller().updateNotifications(webNotifications);
				success = true;

				try {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Notification", "WeeklySleepReport");
					jsonObject.put("Type", "Email");
					jsonObject.put("Value", emailChecked);
					Global.INSTANCE.mixPanel.track("AdjustNotifications", jsonObject);

				} catch (JSONException e) {
					Log.error(LOG_TAG, "JSONException: " + e.getMessage());
				}
			}
			catch (UnsupportedEncodingException e) {
				
				Log.error("SettingsNotificationsActivity", "UnsupportedEncodingException " + e.getMessage());
			}
			catch (IOException | AuthenticationException e) {
				
				Log.error("SettingsNotificationsActivity", "IOException: " + e.getMessage());
			}
			
			return success;
		}
		
		/**
		 * Gives the progress dialog's cancel listener access to the outer activity's task field.
		 */
		SettingsNotificationsActivity getActivity()
		{
			return SettingsNotificationsActivity.this;
		}
	};
	
	/**
	 * Loads the user's account notification settings. It is started only by onResume while
	 * accountSwitchesLoaded is false.
	 */
	class GetUserDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			return fetchUserData();
		}

		@Override
		protected void onPostExecute(Boolean success) {
		
			// Each account switch takes its matching value from the fetched settings; no callbacks
			// fire, because these switches have no listener.
			if (success) {
				
				if (webNotifications.sleep_newsletter.email) {
					
					weeklyNotificationsSwitch.setChecked(true);
				}
				else {
					
					weeklyNotificationsSwitch.setChecked(false);
				}
				
				if (webNotifications.unlock_habit.mobile) {
					
					unlockHabitSwitch.setChecked(true);
				}
				else {
					
					unlockHabitSwitch.setChecked(false);
				}
				
				if (webNotifications.daily_goal_reached.mobile) {
					
					dailySuccessSwitch.setChecked(true);
				}
				else {
					
					dailySuccessSwitch.setChecked(false);
				}
				
				if (webNotifications.habit_quota_met.mobile) {
					
					weeklySuccessSwitch.setChecked(true);
				}
				else {
					
					weeklySuccessSwitch.setChecked(false);
				}
				
				if (webNotifications.must_do_today.mobile) {
					
					closeGoalSwitch.setChecked(true);
				}
				else {

					closeGoalSwitch.setChecked(false);
				}
				accountSwitchesLoaded = true;
			}
			else {
				
				// On failure a dialog is shown that cannot be dismissed by back or an outside
				// touch; its only button closes the screen.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsNotificationsActivity.this);
				alertDialog.setTitle(R.string.loading_title_failed);
				alertDialog.setMessage(R.string.loading_details_failed);
				alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						finish();
						
					}
				});
				AlertDialog dialog = alertDialog.create();
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {

			return;
		}

		/**
		 * Fetches the user info first, then reads the notification settings from the same caller.
		 * Any exception is logged and gives false, leaving webNotifications as it was.
		 */
		private Boolean fetchUserData() {
			
			Boolean isSuccess = false;

			try {
				
				WebController.Caller caller = Global.INSTANCE.web.newCallerWithListener(0, null);
				caller.setFlags(2);
				caller.getUserInfo();
				// The field is written on the background thread, and AsyncTask makes it visible to
				// onPostExecute on the UI thread.
				webNotifications = caller.getNotifications();
				isSuccess = true;
			}
			catch (Exception e) {
				Log.error("SettingsNotificationsActivity", "Failed to fetch data " + e);
			}
			
			return isSuccess;
		}
	}
}
