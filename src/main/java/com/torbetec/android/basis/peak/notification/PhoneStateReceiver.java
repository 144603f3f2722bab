/*
 * Relays incoming-call phone-state broadcasts to the watch, but only when the watch version is
 * supported and both watch notification settings are on. A ringing state sends an incoming-call
 * notification whose id is the hash of the caller title, and records that id in a static map keyed
 * by title. Any other state dismisses every recorded call notification and empties the map.
 * Because the map is static, it keeps its entries across receiver instances within the process.
 */
package com.torbetec.android.basis.peak.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.service.NotificationHandlerService;
import com.torbetec.android.basis.peak.service.NotificationHelper;
import com.torbetec.android.basis.peak.util.ContactUtil;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.requests.GenericNotificationRequest;
import com.torbetec.android.core.Log;

import java.util.HashMap;
import java.util.Random;

public class PhoneStateReceiver extends BroadcastReceiver {
	private static final String TAG = PhoneStateReceiver.class.getSimpleName();

    private static HashMap<String, Integer> incomingCallIds;

    static {
        new Random();
        incomingCallIds = new HashMap<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    	// All three checks must pass; otherwise the broadcast is ignored entirely, and calls
    	// already tracked stay in the map.
    	if (NotificationHelper.isWatchVersionSupported()
    			&& Global.INSTANCE.persistent.isWatchNotificationsAll()
    			&& Global.INSTANCE.persistent.isWatchNotificationsPhone()) {
	    	String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    	String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		
			try {
				// Any state other than ringing, including a missing state extra, takes the cleanup
				// branch.
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
					// Lookup the display name from the number
					String title = incomingNumber;
					if (!TextUtils.isEmpty(incomingNumber)) {
						// Check if the number is known to the contact database
						String contactDisplayName = ContactUtil.getContactDisplayName(Global.INSTANCE.appContext(), incomingNumber);
						if (contactDisplayName != null) {
							title = contactDisplayName;
						}
					} else {
						// A null or empty incoming number makes the title the private-number
						// string. A known number with no contact match keeps the raw number as the
						// title.
						title = context.getString(R.string.notification_private_number);
					}
					// The id is the title's hash, so repeated rings from the same caller reuse one
					// id. For example, two RINGING broadcasts for the same contact send the same
					// id and overwrite a single map entry.
					int notificationId = title.hashCode();

					// Subtext does not apply to incoming call notifications
					String subtext = null;
					// Set the title as the content title, and leave the content text empty
					String contentText = null;
					String contentTitle = title;

					NotificationHandlerService.sendNotificationRequest(notificationId, GenericNotificationRequest.Type.INCOMING_CALL,
							subtext, contentTitle, contentText, context.getString(R.string.decline_call_watch_button), null);

					incomingCallIds.put(title, notificationId);
				} else {
					// Cleanup any known active incoming calls
					for (int notificationId : incomingCallIds.values()) {
						BGRequestManager bgRequestManager = new BGRequestManager();
						// Each tracked incoming-call notification is dismissed by its id. The map
						// is cleared afterwards so the same ids are not dismissed again on the
						// next broadcast.
						BGRequestManager.dismissNotification(notificationId, GenericNotificationRequest.Type.INCOMING_CALL);
					}
					incomingCallIds.clear();
				}
			} catch (Exception e) {
				// Exceptions from the lookup, the send or the dismissals are only logged. If one
				// is thrown during cleanup before the clear, the map keeps its entries for the
				// next non-ringing broadcast.
				Log.error(TAG, "Error sending incoming call notification:" + e.toString());
			}
    	}
    }
}
