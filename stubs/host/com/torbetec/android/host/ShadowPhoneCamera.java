/*
 * Stand-in for the phone's cameras: Robolectric's Camera has no sizes or focus modes and hands an empty picture to
 * takePicture. This one offers the sizes and focus modes of a common phone camera and takes a JPEG picture of a plain
 * scene (a sky over a field with a sun). The host registers a back and a front camera.
 */
package com.torbetec.android.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
            Camera.Size size = getParameters().getPictureSize();
            Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scene);
            canvas.drawColor(Color.rgb(120, 170, 230));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(90, 150, 60));
            canvas.drawRect(0, size.height * 0.6f, size.width, size.height, paint);
            paint.setColor(Color.rgb(250, 210, 60));
            canvas.drawCircle(size.width * 0.7f, size.height * 0.3f, size.height * 0.1f, paint);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 90, picture);
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }
}
