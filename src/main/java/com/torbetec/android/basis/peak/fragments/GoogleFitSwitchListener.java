/*
 * Handles toggles of the settings Google Fit switch by building a fresh client on the fragment in
 * either direction. Turning on connects a client whose callbacks are the fragment itself, so
 * SettingsFragment.onConnected stores the enabled flag and onConnectionFailed handles resolution.
 * Turning off connects a client whose only job is the revoke in GoogleFitDisconnectCallbacks.
 * Without a network the toggle is undone and no client is built.
 */
package com.torbetec.android.basis.peak.fragments;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.googlefit.GoogleFitUtil;
import com.torbetec.android.basis.peak.util.NetworkUtil;

class GoogleFitSwitchListener implements CompoundButton.OnCheckedChangeListener {

	final SettingsFragment fragment;

	GoogleFitSwitchListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

		if (!NetworkUtil.isNetworkConnected()) {
			Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.settings_google_fit_network_disabled), Toast.LENGTH_SHORT).show();
			// Puts the switch back to the stored state; if that changes it, this method runs
			// again, hits the same offline check and stops there.
			fragment.googleFitSwitch.setChecked(Global.INSTANCE.persistent.isGoogleFitEnabled());
			return;
		}

		if (isChecked) {
			// Connecting, so initialize our client - we will get a onConnected() call once connection is complete
			fragment.googleApiClient = GoogleFitUtil.buildClient(buttonView.getContext(), fragment, fragment);
			if (!fragment.googleApiClient.isConnecting() && !fragment.googleApiClient.isConnected()) {
				fragment.googleApiClient.connect();
			}
		} else {

			// Disconnecting, so we need to revoke the authorization. This is done through a async connect
			fragment.googleApiClient = GoogleFitUtil.buildClient(buttonView.getContext(), new GoogleFitDisconnectCallbacks(this), new GoogleApiClient.OnConnectionFailedListener() {

				@Override
				public final void onConnectionFailed(final ConnectionResult connectionResult) {
					// Do nothing
				}
			});
			fragment.googleApiClient.connect();
		}
	}
}
