/*
 * Builds an e-mail intent carrying the app and watch versions in its text, with the log attached
 * by content uri, and opens a chooser for it.
 */
package com.torbetec.android.basis.peak.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.torbetec.android.basis.peak.Global;

public class EmailUtil {

    /**
     * The log file, served by LogFileProvider.
     */
    private static final Uri LOG_URI = Uri.parse("content://com.torbetec.android.basis.peak.logprovider/log.txt");

    /**
     * Opens an e-mail app with feedback on the labs features, the log attached.
     */
    public static void sendFeedback(Activity activity) {
        send(activity, "Labs feedback");
    }

    /**
     * Opens an e-mail app to contact support, the log attached.
     */
    public static void sendEmail(Context context) {
        send(context, "Support request");
    }

    private static void send(Context context, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This is the MIME type of an e-mail message, so mainly mail apps offer to handle the
        // intent.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject + " (app " + Global.INSTANCE.getVersionName() + ")");
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + "\nWatch firmware " + Global.INSTANCE.getFirmwareVersion());
        intent.putExtra(Intent.EXTRA_STREAM, LOG_URI);
        // The receiving app has no permission of its own for the log uri; this flag lets it read
        // the attachment.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, subject);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or the call throws.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
