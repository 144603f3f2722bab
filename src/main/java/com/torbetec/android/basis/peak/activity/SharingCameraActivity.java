/*
 * Lets the user take a photo with the camera or pick one from the gallery, then position it in a
 * scalable, movable view and save the part under a square whose left, top, right and bottom come
 * from the launching intent's extras. onCreate wires the buttons and opens the camera. A shutter
 * press goes through pictureCallback and a gallery pick through onActivityResult, and both end in
 * showCapturedBitmap, which swaps the preview for the editing view. EditLayoutListener then swaps
 * the control bars and binds save and discard, and resetToCapture swaps back. The camera is
 * released in onPause and onDestroy and reopened in onResume when it is null.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.ActivityUtil;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.basis.peak.util.BitmapUtil;
import com.torbetec.android.basis.peak.util.CameraUtils;
import com.torbetec.android.basis.peak.util.WindowUtil;
import com.torbetec.android.basis.peak.view.CustomCameraPreviewView;
import com.torbetec.android.core.Log;
import com.torbetec.android.core.view.MaskCustomSquareView;
import com.torbetec.android.core.view.ScalableMovableViewPort;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * activity for taking a photo with the camera or picking one from the gallery.
 * the photo is cropped to the mask and returned to the calling activity as a file
 */
public class SharingCameraActivity extends BasisActivity {
    /**
     * Tag for the Log calls in this activity and in SaveClickListener.
     */
    static String logTag = SharingCameraActivity.class.getSimpleName();
    /**
     * Holds the open camera, or null before openCamera succeeds or after releaseCamera. It is
     * package-visible so SwitchCameraTask can stop its preview.
     */
    Camera camera;
    private CustomCameraPreviewView previewView;
    private ImageView cameraButton;
    private ImageView galleryButton;
    ImageView cameraSwitchButton;
    ImageView savePhotoButton;
    ImageView closePhotoButton;
    View cameraSwitchLayout;
    /**
     * Set by openCamera from CameraUtils.setCameraDisplayOrientation. Its facing decides the
     * rotation pictureCallback applies and which camera SwitchCameraTask picks next.
     */
    Camera.CameraInfo cameraInfo;
    /**
     * Id of the camera that openCamera opens. It starts as the front-facing one and is rewritten
     * by SwitchCameraTask before each reopen.
     */
    int cameraId;
    Animation startFlipAnimation;
    private Animation endFlipAnimation;
    private MaskCustomSquareView maskView;
    private FrameLayout previewContainer;
    private DisplayMetrics displayMetrics;

    /**
     * on activity create
     *
     * @param savedInstanceState Bundle of instance state
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.setActionBarTitle(this, this.getString(R.string.share));
        setContentView(R.layout.sharing_activity_camera);

        // A final local lets the anonymous listeners below pass this activity on.
        final SharingCameraActivity activity = this;

        displayMetrics = this.getResources().getDisplayMetrics();

        savePhotoButton = (ImageView) this.findViewById(R.id.save_photo_button);
        closePhotoButton = (ImageView) this.findViewById(R.id.close_photo_button);

        // The front camera is chosen first, and the openCamera call at the end of onCreate opens
        // this id.
        cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);

        previewContainer = (FrameLayout) this.findViewById(R.id.camera_preview);

        maskView = (MaskCustomSquareView) this.findViewById(R.id.mask);
        final ViewTreeObserver viewTreeObserver = maskView.getViewTreeObserver();
        // This listener is never removed, so on every layout pass it copies the square's edges
        // from the intent extras into the mask. SaveClickListener crops with the same four extras,
        // so the saved image matches the square shown.
        viewTreeObserver.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Bundle bundle = activity.getIntent().getExtras();
                        maskView.setSquareLeft(bundle.getInt("left"));
                        maskView.setSquareTop(bundle.getInt("top"));
                        maskView.setSquareRight(bundle.getInt("right"));
                        maskView.setSquareBottom(bundle.getInt("bottom"));
                    }
                });
        // Create our Preview view
        previewView = new CustomCameraPreviewView(this, camera);
        galleryButton = (ImageView) this.findViewById(R.id.gallery_button);
        // The chooser's result comes back to onActivityResult under request code 10313, which is
        // checked there.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(
                        intent, activity.getString(R.string.share)), 10313);
            }
        });

        cameraButton = (ImageView) this.findViewById(R.id.camera_button);
        // Create our Preview view and set it as the content of our activity.
        previewView = new CustomCameraPreviewView(this, camera);


        // The preview view is built while camera is still null. openCamera later hands it the
        // opened camera with setCamera and starts the preview.
        previewContainer.addView(previewView);

        cameraButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // takePicture delivers the JPEG bytes to pictureCallback. A
                            // RuntimeException, including the one thrown when camera is null, is
                            // logged to Crashlytics instead of crashing.
                            camera.takePicture(null, null, pictureCallback);
                        } catch (RuntimeException e) {
                            Crashlytics.log("photo taker failed: " + e.getMessage());
                        }
                    }
                }
        );

        cameraSwitchButton = (ImageView) this.findViewById(R.id.camera_switch);
        // The button itself stays disabled: taps are taken by cameraSwitchLayout below, and the
        // button only carries the flip animation.
        cameraSwitchButton.setEnabled(false);
        cameraSwitchLayout = this.findViewById(R.id.camera_switch_layout);

        if (Camera.getNumberOfCameras() == 1) {
            cameraSwitchButton.setVisibility(View.INVISIBLE);
            cameraSwitchButton.setEnabled(false);
        }
        cameraSwitchLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap starts a new SwitchCameraTask, which flips the icon, releases
                        // the current camera, picks the opposite facing and reopens.
                        new SwitchCameraTask(activity).execute(null, null, null);

                    }
                }
        );

        cameraButton = (ImageView) this.findViewById(R.id.camera_button);
        // Load the animations for flip
        startFlipAnimation = AnimationUtils.loadAnimation(this, R.anim.start_flip);
        endFlipAnimation = AnimationUtils.loadAnimation(this, R.anim.end_flip);

        // One listener serves both animations: when the start flip ends, it plays the end flip on
        // the switch button, giving one two-stage flip.
        TwoPartAnimationListener animationListener =
                new TwoPartAnimationListener(cameraSwitchButton, startFlipAnimation, endFlipAnimation);

        //Add The Animation listener to the animations
        startFlipAnimation.setAnimationListener(animationListener);
        endFlipAnimation.setAnimationListener(animationListener);

        openCamera();
    }


    /**
     * on activity resume
     */
    public void onResume() {
        super.onResume();
        // onPause releases the camera and sets it to null, so returning to the activity reopens it
        // here. After a successful open in onCreate, the first resume skips this.
        if  (camera == null) {
            openCamera();
        }
    }

    /**
     * on activity destroy
     */
    public void onDestroy() {
        // onPause has normally released and nulled the camera already, so this acts only when a
        // camera is still held.
        if (camera != null) {
            camera.release();
        }
        super.onDestroy();
    }

    /**
     * open the camera device
     */
    final void openCamera() {
        // Any exception from opening or configuring the camera is caught below and only logged,
        // which leaves camera null or partly configured.
        try {
            // Releasing any held camera first lets this method also serve as a reopen.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            // If CameraUtils.openCamera returns null, nothing below runs and camera stays null.
            Camera camera1 = CameraUtils.openCamera(cameraId);
            if (camera1 != null) { // if Camera exists
                camera = camera1;
                if (camera == null) {
                    Log.warn(logTag, "Could not set camera parameters");
                    finish();
                } else {
                    Camera.Parameters parameters = camera.getParameters();

                    // Set picture size
                    List<Camera.Size> suppotedPictureSizes = parameters.getSupportedPictureSizes();
                    // Picture and preview sizes are chosen against the same target: screen width
                    // by screen height minus WindowUtil.getStatusBarHeight. With a 1080x1920
                    // display and a result of 75, the target is 1080x1845.
                    Camera.Size newSize = CameraUtils.getOptimalPreviewSize(suppotedPictureSizes,
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels
                                    - WindowUtil.getStatusBarHeight(getApplicationContext()));
                    parameters.setPictureSize(newSize.width, newSize.height);

                    // Set preview size
                    List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
                    Camera.Size optimalSize = CameraUtils.getOptimalPreviewSize(supportedSizes,
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels
                                    - WindowUtil.getStatusBarHeight(getApplicationContext()));
                    parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                    // The preview view receives the full list of supported preview sizes, not just
                    // the size chosen here.
                    previewView.setPreviewSizes(supportedSizes);

                    if (parameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }

                    // When both modes are supported, steadyphoto is set last and replaces
                    // continuous-picture focus; setParameters applies only that final choice.
                    if (parameters.getSupportedFocusModes().contains("steadyphoto")) {
                        parameters.setFocusMode("steadyphoto");
                    }
                    camera.setParameters(parameters);
                }

                // The returned info is what pictureCallback and SwitchCameraTask later read for
                // the facing.
                cameraInfo = CameraUtils.setCameraDisplayOrientation(this, cameraId, camera);

                // On each open, the preview is rebound to the newly opened camera and restarted.
                if (previewView != null) {
                    // assign camera to preview
                    previewView.setCamera(camera1);



                    // start preview from preview view
                    previewView.startPreview();
                }
            }
        } catch (Exception e) {
            Log.error(logTag, "Camera cannot be restarted", e);
        }
    }

    /**
     * Stop the camera preview if active then set the camera to null and stop any preview events
     */
    final void releaseCamera() {
        // stopPreview comes before release. Nulling camera lets onResume and onDestroy tell that
        // no camera is held.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * on activity pause
     */
    @Override
    public void onPause() {
        // release the camera immediately on pause event
        releaseCamera();
        super.onPause();
    }

    /**
     * rotate the bitmap in the appropriate direction
     *
     * @param rotation0  the rotation applied when degrees is 90
     * @param rotation90 the rotation applied when degrees is 270
     * @param degrees    the rotation in degrees
     * @param bitmap     the bitmap to rotate
     * @return Bitmap of rotated image
     */
    private static Bitmap rotateBitmap(int rotation0, int rotation90, int degrees, Bitmap bitmap) {
        // Only 90 and 270 degrees rotate. Any other value, such as 0 or 180, leaves an identity
        // matrix, and createBitmap may then return the input itself. For a front camera at 90
        // degrees, pictureCallback passes -90 as rotation0, so the image turns by -90.
        Matrix m = new Matrix();
        switch (degrees) {
            case 90:
                m.preRotate(rotation0);
                break;
            case 270:
                m.preRotate(rotation90);
                break;
            default:
                break;
        }
        // The final true asks createBitmap to filter the pixels while applying the matrix.
        Bitmap rotated = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                m,
                true);
        // The input bitmap is recycled here unless it is the returned bitmap, so callers must not
        // use it afterwards.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * picture callback
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // Decodes the JPEG bytes, turns the image upright from the display rotation and camera
        // facing, and hands it to the editing view.
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            SharingCameraActivity activity = SharingCameraActivity.this;
            try {
                Bitmap photo =
                        BitmapFactory.decodeByteArray(data, 0, data.length);

                // Find the rotation of the captured picture
                int degrees = CameraUtils.getPreviewRotation(activity, CameraUtils.findCameraId(cameraInfo.facing));
                Bitmap rotated;
                // Front and back cameras use opposite signs: at 270 degrees, a front photo is
                // turned by 90 and a back photo by -90.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotated = rotateBitmap(-90, 90, degrees, photo);
                } else {
                    rotated = rotateBitmap(90, -90, degrees, photo);
                }
                if (rotated != photo) {
                    photo.recycle();
                }

                // From here the bitmap belongs to the editing view and its EditLayoutListener, and
                // DiscardClickListener recycles it.
                showCapturedBitmap(rotated);
            } catch (IOException e) {
                Toast.makeText(activity,
                    activity.getString(R.string.save_error),
                    Toast.LENGTH_LONG).show();
                Log.error(logTag, "onPictureTaken(), failed to save portrait ", e);
                // takePicture leaves the preview stopped, so it is restarted here to let the user
                // try again.
                activity.camera.startPreview();
            }
        }
    };

    /**
     * on Back button pressed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The container's first child is the editing view only after showCapturedBitmap. So
            // Back returns to capture from edit mode and closes the activity from capture mode.
            if (previewContainer.getChildAt(0) instanceof ScalableMovableViewPort) {
                resetToCapture();
            } else {
                finish();
            }
        }
        return false;
    }

    /**
     * the activity's exception class
     */
    private static class OutOfSpaceException extends Exception {
        public OutOfSpaceException(String message) {
            super(message);
        }
    }

    /**
     * menu bar option selected handler
     *
     * @param item the menu bar item clicked
     * @return true if item handled
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar home item is handled: it closes the activity without setting a
        // result.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * on activity result handler
     *
     * @param requestCode the request's code
     * @param resultCode the results code
     * @param data the results data
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three conditions are needed. A cancelled pick, a null intent or any other request
        // code goes to the else branch.
        if (requestCode == 10313 && resultCode == RESULT_OK && data != null) {
            try {
                // The picked image is decoded with sampling based on the display metrics, then
                // edited like a camera shot.
                showCapturedBitmap(BitmapUtil.decodeSampledBitmap(
                        getContentResolver(), data.getData(), displayMetrics));
            } catch (IOException e) {
                Log.error(logTag, "failed to get file for uri from gallery: "
                        + data.getData().getPath(), e);
            }
        } else {
            // Any other outcome reopens the camera so capture can continue.
            openCamera();
        }
    }

    /**
     * Returns from edit mode to capture: previewView becomes the container's only child again and
     * the camera is reopened. Once the preview is laid out, the camera controls and switch layout
     * are shown and the edit controls are hidden. It is called from DiscardClickListener and
     * onKeyDown.
     */
    final void resetToCapture() {
        camera.release();
        // Removing the editing view is what makes onKeyDown treat Back as closing the activity
        // again.
        previewContainer.removeAllViews();
        previewContainer.addView(previewView);
        previewContainer.invalidate();
        previewContainer.forceLayout();
        openCamera();
        previewView.startPreview();
        final SharingCameraActivity activity = this;


        // The control bars are swapped only after the preview has been laid out, and the listener
        // removes itself so it runs once per reset.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        previewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        ((RelativeLayout) activity.findViewById(R.id.camera_controls)).setVisibility(
                                View.VISIBLE);
                        ((RelativeLayout) activity.findViewById(R.id.edit_controls)).setVisibility(
                                View.INVISIBLE);
                        cameraSwitchLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Puts the photo into a new ScalableMovableViewPort that replaces the camera preview, scales
     * it to the screen width, and creates the file the save will write. Swapping the controls and
     * binding the buttons wait for EditLayoutListener on the port's first layout.
     */
    private void showCapturedBitmap(Bitmap photo) {
        // show edit view
        final ScalableMovableViewPort port = new ScalableMovableViewPort(this, photo);
        port.setBackgroundColor(Color.WHITE);
        // SaveClickListener reads the port's drawing cache to get the edited image, so caching
        // must be on.
        port.setDrawingCacheEnabled(true);
        port.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        previewContainer.removeAllViews();
        previewContainer.addView(port);
        previewContainer.invalidate();
        previewContainer.forceLayout();
        // The photo is scaled to fill the screen width: a 2160-pixel-wide photo on a
        // 1080-pixel-wide display gives 0.5.
        final float defaultScale = (float) ((double) displayMetrics.widthPixels /  photo.getWidth());
        port.scaleLayers(defaultScale);

        File file;
        // If no file can be created, a toast is shown and the method returns before registering
        // EditLayoutListener, so no new save and discard listeners are bound.
        try {
            file = BasisFileUtil.createImageFile();
        } catch (BasisFileUtil.OutOfSpaceException e) {
            Toast.makeText(this,
                    getString(R.string.space_error),
                    Toast.LENGTH_LONG).show();
            if (camera != null) {
                camera.startPreview();
            }
            return;
        }

        final File pictureFile = file;

        final ViewTreeObserver viewTreeObserver = port.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(
                new EditLayoutListener(this, photo, port, pictureFile));

    }

    /**
     * Chains two animations on one view: when the first ends, the second starts on the same view.
     * Starts, repeats and the end of the second do nothing.
     */
    private static class TwoPartAnimationListener implements Animation.AnimationListener {
        private final View view;
        private final Animation firstAnimation;
        private final Animation secondAnimation;

        public TwoPartAnimationListener(View view, Animation first, Animation second) {
            this.view = view;
            this.firstAnimation = first;
            this.secondAnimation = second;

        }

        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {
            // Comparing by identity keeps the end of the second animation from starting it again,
            // which would repeat it endlessly.
            if (animation == firstAnimation) {
                view.clearAnimation();
                view.setAnimation(this.secondAnimation);
                view.startAnimation(this.secondAnimation);
            }

        }

        public void onAnimationRepeat(Animation animation) {

        }
    }
}
