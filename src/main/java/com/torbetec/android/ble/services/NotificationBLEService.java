/*
 * Decodes notification feedback messages from the device and turns them into app events.
 * handleNotificationMessage handles only command 0 with subcommand 1 and passes its payload to
 * processGenericUserFeedback. That method reads a notification id, a subtype and an action, then
 * posts a dismiss-call, answer-call or dismiss-notification event asynchronously.
 */
package com.torbetec.android.ble.services;

import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.events.OnAnswerCallRequestEvent;
import com.torbetec.android.ble.events.OnDismissCallRequestEvent;
import com.torbetec.android.ble.events.OnDismissNotifRequestEvent;
import com.torbetec.android.ble.util.ByteUtils;
import com.torbetec.android.core.Log;

/**
 * Class for handling all notification characteristic commands
 *
 */

public class NotificationBLEService {
    private final static String TAG = "NotificationBLEService";

    /**
     * Returns false for any unhandled command and subcommand pair after logging it; for the
     * handled pair it returns what processGenericUserFeedback returns.
     */
    public static boolean handleNotificationMessage(int command, int subcommand, byte[] data) {
        StringBuilder sb = new StringBuilder("Notification BLE Service - action: ");
        sb.append(command);
        sb.append(" - type: ");
        sb.append(subcommand);
        sb.append(" - data: ");
        sb.append(ByteUtils.bytesToHex(data));

        boolean res = false;

        // action 0 / type 1: generic user feedback
        if (command == 0 &&
                subcommand == 1) {
            res = processGenericUserFeedback(data);
        } else {
            String message = "Unknown message - action: " + command + " - type: " + subcommand + " - data: " + ByteUtils.bytesToHex(data);
            Log.error(TAG, message);
        }

        return res;
    }


    /**
     * Returns true on every path, including malformed payloads, because any exception is caught
     * and logged.
     */
    private static boolean processGenericUserFeedback(byte[] payload) {
        try {
            if (payload.length < 7) {
                Log.error(TAG, "Wrong message format for Generic User Feedback: " + ByteUtils.bytesToHex(payload));
            }
            // Bytes 0 to 3 form a little-endian id: 05 01 00 00 gives 5 + 256 = 261.
            int notificationId = (payload[3] & 0xFF) << 24 | (payload[2] & 0xFF) << 16 | (payload[1] & 0xFF) << 8 | payload[0] & 0xFF;
            // Bytes 4 and 5 form a little-endian subtype; byte 6 is the action.
            int subtype = (payload[5] & 0xFF) << 8 | payload[4] & 0xFF;
            byte action = payload[6];

            StringBuilder details = new StringBuilder("Notification feedback: ");
            details.append(" id: ");
            details.append(notificationId);
            details.append("  type: ");
            details.append(subtype);
            details.append(" action:  ");
            details.append(action);

            // subtype 3 is a call: action 1 dismisses, action 2 answers
            if (subtype == 3) {
                if (action == 1) {
                    BGDeviceManager.postEventAsync(new OnDismissCallRequestEvent());
                } else if (action == 2) {
                    BGDeviceManager.postEventAsync(new OnAnswerCallRequestEvent());
                } else {
                    StringBuilder warning = new StringBuilder("processGenericUserFeedback: ");
                    warning.append("Type: ");
                    warning.append(subtype);
                    warning.append(" - Unknown action: ");
                    warning.append(action);
                    Log.error(TAG, warning.toString());
                }
            } else if (action == 1) {
                BGDeviceManager.postEventAsync(new OnDismissNotifRequestEvent(notificationId));
            } else {
                StringBuilder warning = new StringBuilder("processGenericUserFeedback: ");
                warning.append("Type: ");
                warning.append(subtype);
                warning.append(" - Unknown action: ");
                warning.append(action);
                Log.error(TAG, warning.toString());
            }
        } catch (Exception e) {
            Log.error(TAG, "Fail to process the generic user feedback: " + e.getMessage(), e);
        }
        return true;
    }

}
