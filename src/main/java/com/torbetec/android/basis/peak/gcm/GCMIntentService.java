/*
 * Runs on the IntentService worker thread for each incoming push intent. When push is enabled in
 * preferences and the intent carries a GCM data message, Mixpanel gets the first chance to claim
 * it; otherwise a GCMMessage is built from the intent and its handle is called. Any exception is
 * sent to Crashlytics and the local log instead of escaping.
 */
package com.torbetec.android.basis.peak.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.util.MixPanelUtil;
import com.torbetec.android.core.Log;

public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String TAG = "GCMIntentService";
        try {
            if (!Global.INSTANCE.persistent.isPushEnabled()) {
                return;
            }

            Bundle extras = intent.getExtras();
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Intents with no extras and any message type other than gcm fall through without
            // work.
            if (!extras.isEmpty() && "gcm".equals(messageType)) {
                if (!MixPanelUtil.handleMixpanelPush(this, intent)) {
                    GCMMessage message = GCMMessage.fromIntent(intent);
                    if (message != null) {
                        message.handle();
                    } else {
                        Crashlytics.logException(new NullPointerException("Message is null. Cannot proceed. " + intent.toString()));
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.error(TAG, null, e);
        } finally {
            // In finally so the wake lock tied to this intent is released on every path, including
            // the early return when push is disabled.
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
