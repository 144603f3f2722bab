/*
 * Switches between the front and back cameras, with the blocking release done off the UI thread.
 * onPreExecute, on the UI thread, starts the flip animation on the switch button and stops the
 * preview. doInBackground releases the camera and stores the opposite-facing id in the activity.
 * onPostExecute, back on the UI thread, reopens the camera with that id.
 */
package com.torbetec.android.basis.peak.activity;

import android.hardware.Camera;
import android.os.AsyncTask;

import com.torbetec.android.basis.peak.util.CameraUtils;

class SwitchCameraTask extends AsyncTask<Void, Void, Void> {
    private SharingCameraActivity activity;

    SwitchCameraTask(SharingCameraActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        activity.releaseCamera();
        // cameraInfo still describes the camera just released, and any facing other than back
        // selects the back camera.
        if (activity.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            activity.cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            activity.cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        activity.openCamera();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.cameraSwitchButton.clearAnimation();
        activity.cameraSwitchButton.setAnimation(activity.startFlipAnimation);
        activity.cameraSwitchButton.startAnimation(activity.startFlipAnimation);
        activity.camera.stopPreview();
    }
}
