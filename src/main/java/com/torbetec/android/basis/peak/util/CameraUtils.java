package com.torbetec.android.basis.peak.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.torbetec.android.core.Log;

import java.io.IOException;
import java.util.List;

public class CameraUtils {

    private static final String TAG = "CameraUtils";

    /**
     * The id of the first camera facing that way, or -1 if there is none.
     */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Opens the camera, or returns null when it is missing or in use.
     */
    public static Camera openCamera(int id) {
        try {
            return Camera.open(id);
        } catch (RuntimeException e) {
            Log.error(TAG, "cannot open camera " + id, e);
            return null;
        }
    }

    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * The clockwise rotation, 0, 90, 180 or 270 degrees, that shows the camera's image upright on
     * the activity's current display rotation. Front cameras are mirrored, so theirs is
     * compensated.
     */
    public static int getPreviewRotation(Activity activity, int id) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Turns the camera's preview upright for the activity and returns the camera's info.
     */
    public static Camera.CameraInfo setCameraDisplayOrientation(Activity activity, int id, Camera camera) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        camera.setDisplayOrientation(getPreviewRotation(activity, id));
        return info;
    }

    /**
     * The size whose aspect ratio is within 0.1 of w:h (either orientation) and whose short side
     * is closest to the target's; if no size has that ratio, the one closest in short side.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null) {
            return null;
        }
        final double aspectTolerance = 0.1;
        double targetRatio = (double) Math.max(w, h) / Math.min(w, h);
        int targetShortSide = Math.min(w, h);

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            if (Math.abs(ratio - targetRatio) > aspectTolerance) {
                continue;
            }
            int diff = Math.abs(Math.min(size.width, size.height) - targetShortSide);
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }

        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(Math.min(size.width, size.height) - targetShortSide);
                if (diff < minDiff) {
                    optimalSize = size;
                    minDiff = diff;
                }
            }
        }
        return optimalSize;
    }
}
