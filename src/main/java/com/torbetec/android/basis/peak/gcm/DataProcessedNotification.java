/*
 * Wraps a data-processed push message: the constructor parses the JSON body into a
 * DataProcessedMessage and injects the event bus from the application's object graph, and handle
 * then acts on the message status. An ok or absent status may start the Google Fit integration
 * service and then posts a SyncDataProcessedEvent on the bus. An aborted status is logged and, in
 * debug mode, also shown as a notification; any other status is reported to Crashlytics. A body
 * that fails to parse leaves message null, and handle then does nothing.
 */
package com.torbetec.android.basis.peak.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ObjectGraphProvider;
import com.torbetec.android.basis.peak.SyncDataProcessedEvent;
import com.torbetec.android.basis.peak.gcm.message.DataProcessedMessage;
import com.torbetec.android.basis.peak.googlefit.GoogleFitIntegrationService;
import com.torbetec.android.basis.peak.notification.NotifyUtil;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import dagger.ObjectGraph;

public class DataProcessedNotification extends GCMMessage {
    private static final String TAG = DataProcessedNotification.class.getSimpleName();
    @Inject Bus bus;
    private DataProcessedMessage message;

    public DataProcessedNotification(String messageBody) {
        try {
            message = Global.INSTANCE.jsonMapper.readValue(messageBody, DataProcessedMessage.class);
            ObjectGraphProvider provider = (ObjectGraphProvider) Global.INSTANCE.appContext();
            ObjectGraph graph = provider.getObjectGraph();
            // If parsing throws, this line is skipped, so message and bus both stay null and
            // handle returns at its first check.
            graph.inject(this);
        } catch (Exception e) {
            Log.warn(TAG, "Could not parse DataProcessedNotification " + e);
        }
    }

    @Override
    public final void handle() {
        if (message != null) {
            if (message.status == null || "ok".equals(message.status)) {
                // enable Google Fit if necessary
                if (Global.INSTANCE.persistent.isGoogleFitEnabled()) {
                    Context ctx = Global.INSTANCE.appContext();
                    Intent googleFitServiceIntent = new Intent(ctx, GoogleFitIntegrationService.class);
                    googleFitServiceIntent.setAction("GOOGLE_FIT_INTEGRATION");
                    // end_time is read as seconds and passed in milliseconds under the max-time
                    // extra, e.g. 1,500 s becomes 1,500,000 ms.
                    googleFitServiceIntent.putExtra("GOOGLE_FIT_INTEGRATION_MAX_TIME", TimeUnit.SECONDS.toMillis(message.end_time));
                    // Started as a wakeful service so the device holds a wake lock while the
                    // service starts.
                    WakefulBroadcastReceiver.startWakefulService(ctx, googleFitServiceIntent);
                }
                SyncDataProcessedEvent syncEvent = new SyncDataProcessedEvent();
                bus.post(syncEvent);
            } else if ("aborted".equals(message.status)) {
                if (Global.INSTANCE.persistent.isDebugMode()) {
                    Intent intent = new Intent();
                    // A PendingIntent wrapping an empty Intent with request code 0 and no flags,
                    // only so the notification call has one to pass.
                    PendingIntent emptyIntent = PendingIntent.getActivity(Global.INSTANCE.appContext(), 0, intent, 0);

                    String body = message.toString();
                    NotifyUtil.showNotification("Data processing error", body, emptyIntent, -1);
                }
                Log.error(TAG, "Data processing error: " + message);
            } else {
                String errorMsg = "Unsupported status: " + message.status;
                Crashlytics.logException(new IllegalArgumentException(errorMsg));
                Log.warn(TAG, errorMsg);
            }
        }
    }
}
