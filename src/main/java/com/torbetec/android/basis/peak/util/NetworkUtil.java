package com.torbetec.android.basis.peak.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbetec.android.basis.peak.Global;

import java.io.File;

public class NetworkUtil {

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) Global.INSTANCE.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when there is an active network that is connected or about to connect.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * A short text about the active network for sync results, e.g. "WIFI connected".
     */
    public static String describeActiveNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null) {
            return "no active network";
        }
        return info.getTypeName() + " " + info.getState();
    }

    /**
     * True while the server's retry-after time has not passed yet.
     */
    public static boolean isServerInBackoff() {
        return System.currentTimeMillis() < Global.INSTANCE.persistent.getServerRetryTime();
    }

    /**
     * The fixed local file a firmware update is downloaded to.
     */
    public static File getFirmwareUpdateFile() {
        return new File(Global.INSTANCE.appContext().getFilesDir(), "firmware_update.bin");
    }
}
