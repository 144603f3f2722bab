/*
 * Holds the permission groups the app asks for and checks or requests them through the support
 * library. Each request passes its code on to the activity, whose permission-result callback
 * receives it back.
 */
package com.torbetec.android.basis.peak.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsUtil {

    public static final String[] cameraPermissions = {Manifest.permission.CAMERA};
    public static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        // Returns false at the first permission not granted; an empty argument list passes the
        // loop and yields true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permission group the request code names: 1001 and 1004 camera, 1002 location,
     * 1003 storage.
     */
    public static void requestPermissionGroup(Activity activity, int requestCode) {
        String[] permissions;
        // Any code other than 1002 or 1003 falls to the default, so unknown codes still request
        // the camera.
        switch (requestCode) {
            case 1002:
                permissions = locationPermissions;
                break;
            case 1003:
                permissions = storagePermissions;
                break;
            default:
                permissions = cameraPermissions;
                break;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Asks for read and write access to external storage.
     */
    public static void requestPermissions(Activity activity, int requestCode) {
        // Always requests the storage group, whatever the request code; the code is only passed
        // back to the activity's result callback.
        ActivityCompat.requestPermissions(activity, storagePermissions, requestCode);
    }
}
