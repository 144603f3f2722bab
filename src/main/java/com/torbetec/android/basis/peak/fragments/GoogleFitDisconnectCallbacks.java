/*
 * Revokes Google Fit access once the temporary client that GoogleFitSwitchListener builds for
 * switching Fit off has connected. It reaches that client through the listener's fragment. It
 * disables Fit, stores the disabled flag, then disconnects the client and clears the fragment's
 * field. When the field is null or not connected at callback time, it only logs, including the
 * current network status.
 */
package com.torbetec.android.basis.peak.fragments;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.core.Log;

class GoogleFitDisconnectCallbacks implements GoogleApiClient.ConnectionCallbacks {

	/**
	 * Only used to reach the settings fragment and its shared googleApiClient field.
	 */
	private GoogleFitSwitchListener listener;

	GoogleFitDisconnectCallbacks(GoogleFitSwitchListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onConnectionSuspended(final int i) {
		// Do nothing
	}

	@Override
	public final void onConnected(final Bundle bundle) {

		// Revoke our access to fitness APIs.
		if (listener.fragment.googleApiClient != null && listener.fragment.googleApiClient.isConnected()) {
			Fitness.ConfigApi.disableFit(listener.fragment.googleApiClient);

			// Store the state off
			Global.INSTANCE.persistent.setGoogleFitEnabled(false);

			// Clearing the client means onDestroyView will not disconnect it, so release it here.
			listener.fragment.googleApiClient.disconnect();
			listener.fragment.googleApiClient = null;

		} else {
			// Reached when the fragment's client field is null or not connected when this callback
			// runs, for example after onDestroyView cleared it; the stored flag keeps its old
			// value.
			Log.warn(SettingsFragment.class.getSimpleName(), "ConnectionCallbacks.onConnected(), unable to disconnect, network status: "
					+ NetworkUtil.isNetworkConnected());
			Crashlytics.log("ConnectionCallbacks.onConnected(), unable to disconnect, network status: " + NetworkUtil.isNetworkConnected());
		}
	}

}
