/*
 * Settings screen that shows user info, the app version and environment, and links to the profile,
 * notifications, export and privacy pages. It also manages the Google Fit and geolocation
 * switches. It is the connection callback and failure listener for the client that
 * GoogleFitSwitchListener builds when Fit is switched on, so the connected and failed paths here
 * store the Fit flag and drive the switch; GoogleFitDisconnectCallbacks handles the off path. User
 * name and last sync come from a background task started in onActivityCreated, and Fit resolution
 * results return through onActivityResult with request code 1.
 */
package com.torbetec.android.basis.peak.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.BuildInfoActivity;
import com.torbetec.android.basis.peak.activity.ExportActivity;
import com.torbetec.android.basis.peak.activity.SettingsNotificationsActivity;
import com.torbetec.android.basis.peak.activity.UpdateProfileActivity;
import com.torbetec.android.basis.peak.googlefit.GoogleFitUtil;
import com.torbetec.android.basis.peak.service.LocationService;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.PermissionsUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;

import java.util.Date;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BasisFragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


	/**
	 * Package-visible because GoogleFitSwitchListener and GoogleFitDisconnectCallbacks read and
	 * write these two fields; the client field holds whichever client was built last, or null when
	 * there is none.
	 */
	SwitchCompat googleFitSwitch;
	GoogleApiClient googleApiClient = null;

	/**
	 * Filled by SettingsFragment$$InjectAdapter during the inject call in onCreate; onConnected
	 * passes it to GoogleFitUtil.updateWeight.
	 */
	@Inject
	Bus bus;

	/**
	 * Kept so onActivityCreated does not start a second fetch while one is still running.
	 */
	private GetUserDataTask userDataTask;
	private boolean resolvingConnection = false;

	private TextView googleFitLastSyncView;
	private SwitchCompat geolocationSwitch;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean supportsRefresh = false;
		// No options menu. The injection below needs the application to be an ObjectGraphProvider
		// and must happen before bus is used in onConnected.
		setHasOptionsMenu(supportsRefresh);
		((ObjectGraphProvider) getActivity().getApplication()).getObjectGraph().inject(this);

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A task that is pending or finished is replaced, so each activity creation refetches
		// unless a fetch is already running.
		if (null == userDataTask || !userDataTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			userDataTask = new GetUserDataTask();
			userDataTask.execute();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.settings, container, false);

		final TextView appVersionView = (TextView) view.findViewById(R.id.settings_app_version);
		appVersionView.setText("version: 1.20.1");
		// The version label only opens the build info screen when this stored flag is on.
		if (Global.INSTANCE.persistent.isBuildInfoEnabled()) {
			appVersionView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(getActivity(), BuildInfoActivity.class);
					getActivity().startActivity(intent);
				}
			});
		}
		final TextView envView = (TextView) view.findViewById(R.id.settings_env);
		// The environment label is hidden when the stored server domain equals this literal;
		// otherwise it shows the domain.
		if (Global.INSTANCE.persistent.getServerDomain().equals("app.wearable-vendor.example")) {
			envView.setVisibility(View.GONE);
		} else {
			envView.setText("env: " + Global.INSTANCE.persistent.getServerDomain());
		}

		final TextView privacyPolicy = (TextView) view.findViewById(R.id.settings_privacy_policy);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wearable-vendor.example/legal/privacy/"));
				startActivity(browser);
			}
		});

		final RelativeLayout profile = (RelativeLayout) view.findViewById(R.id.settings_profile_layout);
		profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getActivity(), UpdateProfileActivity.class);
				startActivity(intent);
			}
		});

		final RelativeLayout notifications = (RelativeLayout) view.findViewById(R.id.settings_notifications_layout);
		notifications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getActivity(), SettingsNotificationsActivity.class);
				startActivity(intent);
			}
		});

		final RelativeLayout export = (RelativeLayout) view.findViewById(R.id.settings_export_layout);
		export.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getActivity(), ExportActivity.class);
				startActivity(intent);
			}
		});

		// Filled later by GetUserDataTask.onPostExecute.
		userNameView = (TextView) view.findViewById(R.id.user_name_textview);
		lastSyncView = (TextView) view.findViewById(R.id.last_sync_textview);

		googleFitSwitch = (SwitchCompat) view.findViewById(R.id.settings_google_fit_switch);
		// The checked state is set before the listener is attached, so restoring the stored value
		// does not fire a connect or a revoke.
		googleFitSwitch.setChecked(Global.INSTANCE.persistent.isGoogleFitEnabled());
		googleFitSwitch.setOnCheckedChangeListener(new GoogleFitSwitchListener(this));
		googleFitLastSyncView = (TextView) view.findViewById(R.id.settings_google_fit_last_sync);

		geolocationSwitch = (SwitchCompat) view.findViewById(R.id.settings_geolocation_switch);
		// Same order here, so restoring the stored geolocation flag does not start or stop the
		// service.
		geolocationSwitch.setChecked(Global.INSTANCE.persistent.isGeoPrefEnabled());
		geolocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// The flag is stored and tracked before the service is touched, so the choice is
				// recorded even when permission is still missing.
				Global.INSTANCE.persistent.setGeoPrefEnabled(isChecked);
				Tracking.registerSuperProperties(Pair.create("GeoLocation", isChecked));
				Tracking.trackEvent("GeoLocation");
				Tracking.setPeopleProperties(Pair.create("GeoLocation", isChecked));

				// start or stop the location background service
				if (isChecked) {
					// try to start the service, if permission isn't granted, request it
					if (!LocationService.startIfPermitted(getActivity())) {
						// Only reached when startIfPermitted returns false; the permission group
						// is requested with request code 1002.
						PermissionsUtil.requestPermissionGroup(getActivity(), 1002);
					}
				} else {
					final Intent intent = new Intent(getActivity(), LocationService.class);
					getActivity().stopService(intent);
				}

			}

		});
		final View description = view.findViewById(R.id.settings_geolocation_description);
		description.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// do nothing
			}
		});

		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		final long googleFitLasSyncTimestamp = Global.INSTANCE.persistent.getGoogleFitLastSyncTimestamp();
		new StringBuilder("googleFitLasSyncTimestamp : ").append(new Date(googleFitLasSyncTimestamp));
		final long googleFitLastActivityEndTimestamp = Global.INSTANCE.persistent.getGoogleFitLastActivityEndTimestamp();
		new StringBuilder("googleFitLastActivityEndTimestamp : ").append(new Date(googleFitLastActivityEndTimestamp));

		// A stored timestamp of 0 means Fit has never synced, and the label is hidden; any
		// positive value is shown as a date and time.
		if (googleFitLasSyncTimestamp > 0) {
			final Date date = new Date(googleFitLasSyncTimestamp);

			// Show the last sync date and time (and make sure the label is
			// visible since it might be hidden from previous data).
			final String dateString = DateUtil.formatDateSlashes(date);
			final String timeString = DateUtil.formatTime(date);
			googleFitLastSyncView.setText(String.format(getString(R.string.date_space_time), dateString, timeString));
			googleFitLastSyncView.setVisibility(View.VISIBLE);
		} else {
			googleFitLastSyncView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {

		// make sure to disconnect from google fit when leaving the screen
		if (googleApiClient != null) {
			googleApiClient.disconnect();
			googleApiClient = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Code 1 is the request code passed to startResolutionForResult in onConnectionFailed.
		if (requestCode == 1) {
			resolvingConnection = false;
			if (resultCode == Activity.RESULT_OK) {
				// A recreated fragment has no client; turning the switch on builds and connects one.
				if (googleApiClient == null) {
					// If the switch is unchecked, this fires GoogleFitSwitchListener, which builds
					// and connects a new client. If it is already checked, nothing fires and the
					// field stays null.
					googleFitSwitch.setChecked(true);
				}
				// Make sure the app is not already connected or attempting to connect
				if (googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
					googleApiClient.connect();
				}
			} else {
				// not going to get connected so set the toggle to off.
				googleFitSwitch.setChecked(false);
				// Unchecking above fires GoogleFitSwitchListener, which, when online, builds a
				// client to revoke access; the stored flag is also cleared here directly.
				Global.INSTANCE.persistent.setGoogleFitEnabled(false);
			}
		} else {
			// Any other request code is passed up and also turns Fit off, both on the switch and
			// in storage.
			super.onActivityResult(requestCode, resultCode, data);
			// not going to get connected so set the toggle to off.
			googleFitSwitch.setChecked(false);
			Global.INSTANCE.persistent.setGoogleFitEnabled(false);
		}
	}

	@Override
	public final void onConnectionSuspended(final int i) {

		// Nothing to do; the switch is left as it is.
	}

	@Override
	public final void onConnected(final Bundle bundle) {

		// Fit counts as enabled only once a connection succeeds; turning the switch on does not
		// store the flag by itself.
		Global.INSTANCE.persistent.setGoogleFitEnabled(true);

		// First sync, set the timestamps to now
		final long now = DateUtil.truncateToSecond(System.currentTimeMillis());
		// A zero value marks no earlier sync, so both timestamps start at the connection time;
		// existing nonzero timestamps are kept, so reconnecting does not reset them.
		if (Global.INSTANCE.persistent.getGoogleFitLastSyncTimestamp() == 0) {
			Global.INSTANCE.persistent.setGoogleFitLastSyncTimestamp(now);
		}
		if (Global.INSTANCE.persistent.getGoogleFitLastActivityEndTimestamp() == 0) {
			Global.INSTANCE.persistent.setGoogleFitLastActivityEndTimestamp(now);
		}

		// Read back our weight in the background and update it
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs off the main thread and reads the client from the field when the task
					// runs; any exception is logged and reported to Crashlytics instead of
					// escaping the task.
					GoogleFitUtil.updateWeight(GoogleFitUtil.readCurrentWeight(googleApiClient), bus);
				} catch (Exception e) {
					Log.error(SettingsFragment.class.getSimpleName(), null, e);
					Crashlytics.logException(e);
				}
				return null;
			}
		}.execute((Void) null);
	}

	@Override
	public final void onConnectionFailed(final ConnectionResult connectionResult) {
		// Without an attached fragment or a connection result there is nothing to resolve, so just log it.
		if (!isAdded() || connectionResult == null) {
			final String error = "onConnectionFailed() isAdded: " + isAdded() + ", connectionResult: " + connectionResult;
			Crashlytics.log(error);
			Log.warn("SettingsFragment", error);
		} else {
			if (connectionResult.hasResolution()) {

				// attempt to resolve the failure
				try {
					resolvingConnection = false;
					// Returns early so the switch stays on while the resolution activity runs; the
					// outcome arrives in onActivityResult with code 1.
					connectionResult.startResolutionForResult(getActivity(), 1);
					return;
				} catch (final IntentSender.SendIntentException e) {
					Crashlytics.logException(e);
					Log.error(SettingsFragment.class.getSimpleName(), null, e);
				}
			} else {
				final int errorcode = connectionResult.getErrorCode();
				// With no resolution, this shows the Play services error dialog with request code
				// 0, then falls through to switch Fit off.
				final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorcode, getActivity(), 0);
				errorDialog.show();
			}
		}

		// if we get here then we can assume we won't connect, so switch toggle off.
		googleFitSwitch.setChecked(false);
		// The stored flag is cleared as well as the switch. The unchecking above also fires
		// GoogleFitSwitchListener, which, when online, starts a revoke connection.
		Global.INSTANCE.persistent.setGoogleFitEnabled(false);
	}

	/**
	 * Bound in onCreateView and written only by GetUserDataTask.onPostExecute on the main thread.
	 */
	private TextView userNameView;
	private TextView lastSyncView;

	/**
	 * Fetches the user's info off the main thread and reports a screen-view event with the minutes
	 * since the last sync. It then shows the name and last sync time, or an error dialog on
	 * failure.
	 */
	private class GetUserDataTask extends AsyncTask<Object, Object, Boolean> {

		private SettingsFragment fragment;
		private WebUserInfo userInfo;

		GetUserDataTask() {

			super();
			// Holds the outer fragment explicitly so onPostExecute can check whether it is still
			// attached.
			fragment = SettingsFragment.this;
		}

		@Override
		protected Boolean doInBackground(final Object... objects) {

			Boolean r = false;

			try {
				final WebController.Caller webCaller = Global.INSTANCE.web.newCallerWithListener(0, null);

				webCaller.setFlags(2);
				// Any exception from this call or from reading userInfo leaves r false; a JSON
				// error while building the tracking event does not.
				userInfo = webCaller.getUserInfo();
				try {
					final JSONObject properties = new JSONObject();
					properties.put("Screen", "Settings");
					final long lastSync = userInfo.last_synced;
					// last_synced is in seconds, so the current time is converted to seconds
					// first. For example, 900 seconds apart gives 15; integer division drops
					// partial minutes, so 959 seconds also gives 15.
					final long minutesSinceLastSync = (((new Date()).getTime() / 1000) - lastSync) / 60;
					properties.put("MinutesSinceLastSync", minutesSinceLastSync);
					Global.INSTANCE.mixPanel.track("ViewScreen", properties);
				} catch (JSONException e) {
					Log.warn("SettingsFragment", "JSONException: " + e.getMessage());
				}

				r = true;
			} catch (final Exception e) {
				Log.warn("SettingsFragment", "Failed to fetch data " + e);
			}

			return r;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// The task can finish after the fragment is detached; view updates and getString calls
			// are then skipped.
			if (!fragment.isAdded()) {
				return;
			}

			if (success) {
				userNameView.setText(userInfo.profile.first_name);

				// When the last sync equals the profile's join time, the no-data string is shown
				// instead of a date.
				if (userInfo.last_synced != userInfo.profile.joined) {
					// Seconds are multiplied by 1000 because Date takes milliseconds.
					final Date lastSyncDate = new Date(userInfo.last_synced * 1000);
					lastSyncView.setText(ProfileUtil.buildFormattedDateHtml(getString(R.string.last_sync_preface), lastSyncDate));
				} else {
					lastSyncView.setText(String.format(getString(R.string.last_sync_not_data)));
				}
			} else {

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.loading_title_failed)
						.setMessage(R.string.loading_details_failed);
				final AlertDialog dialog = builder.create();
				// Tapping outside the dialog dismisses it; there are no buttons.
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}
}
