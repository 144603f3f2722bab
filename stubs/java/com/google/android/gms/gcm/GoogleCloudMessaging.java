// Stand-in for Google Play services (com.google.android.gms): the client library needs the Play
// services app, which is absent on a desktop JVM; this plain stand-in lets the app run as if it
// were there.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Google Cloud Messaging. register() hands out a registration id that is fixed for the app and
 * its sender ids; {@link #deliver(Context, Bundle)} brings a push message to the app the way GCM
 * does, as an ordered broadcast com.google.android.c2dm.intent.RECEIVE to the app's package.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GoogleCloudMessaging(app != null ? app : context);
    }

    /** Blocking in the real library; returns the app's registration id. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = context.getPackageName() + ":" + Arrays.toString(senderIds);
        return "APA91" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", "");
    }

    /** The type of a received message: the "message_type" extra, "gcm" for a plain message. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Stand-in hook (the GCM server's side): sends a push message with the given data extras to
     * the app as an ordered broadcast, message_type "gcm".
     */
    public static void deliver(Context context, Bundle extras) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(extras);
        intent.putExtra("message_type", MESSAGE_TYPE_MESSAGE);
        context.sendOrderedBroadcast(intent, null);
    }
}
