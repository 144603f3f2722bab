/*
 * Stand-in for the phone's cameras: Robolectric's Camera has no sizes or focus modes and hands an empty picture to
 * takePicture. This one offers the sizes and focus modes of a common phone camera and takes a JPEG picture, as its
 * sensor sees it, of a plain scene (a sky with a sun over a field). The host registers a back and a front camera.
 */
package com.torbetec.android.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("picture-size-values") == null) {
            parameters.set("picture-size-values", "1280x960,800x600,640x480");
            parameters.set("preview-size-values", "1280x720,800x480,640x480");
            parameters.set("focus-mode-values", "auto,continuous-picture");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            // The scene upright on the phone held up; the sensor sees it turned back by the camera's orientation.
            Camera.Size size = getParameters().getPictureSize();
            int width = Math.min(size.width, size.height), height = Math.max(size.width, size.height);
            Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scene);
            canvas.drawColor(Color.rgb(120, 170, 230));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(90, 150, 60));
            canvas.drawRect(0, height * 0.6f, width, height, paint);
            paint.setColor(Color.rgb(250, 210, 60));
            canvas.drawCircle(width * 0.7f, height * 0.3f, width * 0.1f, paint);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(getLastOpenedCameraId(), info);
            Matrix sensor = new Matrix();
            sensor.postRotate(360 - info.orientation);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            Bitmap.createBitmap(scene, 0, 0, width, height, sensor, true).compress(Bitmap.CompressFormat.JPEG, 90, picture);
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }
}
