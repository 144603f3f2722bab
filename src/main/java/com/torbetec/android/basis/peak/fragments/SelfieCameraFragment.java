/*
 * Takes a photo with a camera opened through CameraUtils and passes the saved file to
 * SelfieRankingFragment. When no camera exists, onCreateView shows a persistent Snackbar and may
 * request permissions. Otherwise it adds a preview view, wires the capture button and opens the
 * camera; onPause releases the camera and onResume reopens it. On capture, the fragment reads an
 * optional activity id from the launching intent, and pictureCallback rotates, compresses and
 * saves the image with EXIF tags before replacing this fragment. If saving fails, the camera is
 * started again so the user can retry.
 */
package com.torbetec.android.basis.peak.fragments;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.SelfieActivity;
import com.torbetec.android.basis.peak.util.BasisFileUtil;
import com.torbetec.android.basis.peak.util.CameraUtils;
import com.torbetec.android.basis.peak.util.PermissionsUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.WindowUtil;
import com.torbetec.android.basis.peak.view.CustomCameraPreviewView;
import com.torbetec.android.core.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SelfieCameraFragment extends BasisFragment {

  private CustomCameraPreviewView previewView;
  private Camera camera;
  private ImageView cameraButton;

  private final static String TAG = SelfieCameraFragment.class.getSimpleName();

  /**
   * Filled from the launching intent's "activity_id_extra" on each capture press and written into
   * the saved file's EXIF data. It stays null when the intent has no such extra.
   */
  private String activityId;

  /**
   * Receives the JPEG bytes from takePicture. Taking a picture stops the camera preview, which is
   * why both failure branches call startCamera to bring it back.
   */
  private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
    public void onPictureTaken(byte[] data, Camera camera) {

      try {
        final File file = BasisFileUtil.createImageFile();
        int cameraRot = CameraUtils.getPreviewRotation(getActivity(), CameraUtils.findCameraId(1));

        FileOutputStream os = null;
        try {
          // Requires at least 1000 * 1024 = 1,024,000 bytes free on the image's volume before
          // decoding. Anything less throws OutOfSpaceException, which is handled below with a
          // toast and a camera restart.
          if (file.getParentFile().getFreeSpace() < 1000 * 1024) {
            throw new BasisFileUtil.OutOfSpaceException("no space left to store image");
          }

          Matrix matrix = new Matrix();

          // Undoes the reported preview rotation on the bitmap: 90 maps to -90, 270 maps to +90,
          // and any other value leaves the image unrotated. With a 90-degree rotation, a 1920x1080
          // capture becomes 1080x1920.
          switch (cameraRot) {
            case 90:
              matrix.preRotate(-90);
              break;
            case 270:
              matrix.preRotate(90);
              break;
            default:
              break;
          }

          Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
          Bitmap rotatedMap =
              Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

          if (rotatedMap != bm) {
            bm.recycle();
          }

          os = new FileOutputStream(file);
          // Writes the rotated image as JPEG at quality 70 out of 100.
          rotatedMap.compress(Bitmap.CompressFormat.JPEG, 70, os);

          // EXIF tags are read from the saved file and written back to it. TAG_DATETIME holds the
          // epoch milliseconds as a decimal string, and the custom activity id tag is added only
          // when an id was found.
          ExifInterface exif = new ExifInterface(file.getPath());

          exif.setAttribute(ExifInterface.TAG_DATETIME, Long.toString(System.currentTimeMillis()));
          if (activityId != null) {
            exif.setAttribute("exif_activity_id", activityId);
          }

          exif.saveAttributes();
        } finally {
          // The stream is closed even when writing fails. A close error is only logged, so the
          // flow still continues to the ranking screen.
          if (os != null) {
            try {
              os.close();
            } catch (IOException e) {
              Log.error(TAG, "could not close image output stream", e);
              Crashlytics.logException(e);
            }
          }
        }

        SelfieActivity selfieActivity = (SelfieActivity) getActivity();

        SelfieRankingFragment selfieRankingFragment = new SelfieRankingFragment();
        Bundle args = new Bundle();
        args.putString("file_path", file.getPath());
        selfieRankingFragment.setArguments(args);

        // Fades between the screens and puts the change on the back stack as "ranking", so Back
        // returns to the camera.
        FragmentTransaction fragmentTransaction =
            selfieActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
            android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.container, selfieRankingFragment)
            .addToBackStack("ranking")
            .commit();
      } catch (BasisFileUtil.OutOfSpaceException e) {
        Toast.makeText(getActivity(), getString(R.string.space_error), Toast.LENGTH_LONG).show();
        // restart camera!
        startCamera();
      } catch (IOException e) {
        Toast.makeText(getActivity(), getString(R.string.save_error), Toast.LENGTH_LONG).show();
        Log.error(TAG, "onPictureTaken(), failed to save portrait ", e);
        // restart camera!
        startCamera();
      }
    }
  };

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_camera, container, false);

    // Without a camera, the view is returned with no preview or capture button. The Snackbar stays
    // until dismissed, and dismissing it finishes the activity if the fragment is still attached.
    if (!CameraUtils.hasCamera()) {
      final SelfieCameraFragment fragment = this;
      final Snackbar snackbar =
          Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.selfie_camera_not_available, Snackbar.LENGTH_INDEFINITE);

      snackbar.setAction(R.string.selfie_dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              snackbar.dismiss();
              if (fragment.isAdded()) {
                fragment.getActivity().finish();
              }
            }
          });
      snackbar.show();

      // The permission group is requested with request code 1001, and only when CAMERA has not yet
      // been granted.
      if (!PermissionsUtil.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
        PermissionsUtil.requestPermissionGroup(getActivity(), 1001);
      }
    } else {
      cameraButton = (ImageView) view.findViewById(R.id.camera_button);
      // camera is still null at this point. startCamera later passes the opened camera to the view
      // through setCamera.
      previewView = new CustomCameraPreviewView(getActivity(), camera);

      FrameLayout previewFrame = (FrameLayout) view.findViewById(R.id.camera_preview);
      previewFrame.addView(previewView);
      cameraButton.setOnClickListener(new View.OnClickListener() {

        @Override public void onClick(View view) {
          activityId = null;
          Intent i = getActivity().getIntent();
          if (i != null) {
            Bundle bundle = i.getExtras();

            if (bundle != null) {
              activityId = bundle.getString("activity_id_extra");
            }
          }

          // A press before the camera has opened does nothing.
          if (camera != null) {
            camera.takePicture(null, null, pictureCallback);
          }
        }
      });
      startCamera();
    }
    return view;
  }

  @Override public void onPause() {
    // Releasing the camera in onPause frees it for other apps, and setting it to null makes
    // onResume reopen it.
    if (camera != null) {
      camera.stopPreview();
      camera.release();
      camera = null;
    }

    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();

    if (camera == null) {
      startCamera();
    }
  }

  /**
   * Releases any camera already held, then opens camera 1 through CameraUtils. Picture and preview
   * sizes are both chosen against the screen width and the screen height minus the status bar, and
   * the preview view also receives the list of supported preview sizes. Any exception is only
   * logged, which leaves the fragment without a running preview.
   */
  private void startCamera() {
    try {
      if (camera != null) {
        camera.release();
        camera = null;
      }

      Camera _camera = CameraUtils.openCamera(1);

      if (_camera != null) {
        camera = _camera;
        Camera.Parameters cameraParameters = camera.getParameters();

        Camera.Size optimalPictureSize =
            CameraUtils.getOptimalPreviewSize(cameraParameters.getSupportedPictureSizes(),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels - WindowUtil.getStatusBarHeight(getActivity()));
        cameraParameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);

        List<Camera.Size> matchingSizes = cameraParameters.getSupportedPreviewSizes();

        Camera.Size optimalPreviewSize =
            CameraUtils.getOptimalPreviewSize(matchingSizes,
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels - WindowUtil.getStatusBarHeight(getActivity()));
        cameraParameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);

        previewView.setPreviewSizes(matchingSizes);

        // When both focus modes are supported, the second setting wins, so steady photo takes
        // precedence over continuous picture.
        if (cameraParameters.getSupportedFocusModes()
            .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
          cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        if (cameraParameters.getSupportedFocusModes()
            .contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
          cameraParameters.setFocusMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
        }

        camera.setParameters(cameraParameters);
        CameraUtils.setCameraDisplayOrientation(getActivity(), 1, camera);

        if (previewView != null) {
          previewView.setCamera(_camera);
          previewView.startPreview();
        }
      }
    } catch (Exception e) {
      Log.error(TAG, "Camera cannot be restarted", e);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Lets onCreateOptionsMenu add the gallery item.
    setHasOptionsMenu(true);

    ((BasisApplication) getActivity().getApplication()).getObjectGraph().inject(this);

    Intent intent = getActivity().getIntent();
    if (intent != null) {
      Bundle bundle = intent.getExtras();

      // Opening this screen with an activity id extra is tracked as a click-through from a push
      // notification.
      if (bundle != null && bundle.containsKey("activity_id_extra")) {
        Tracking.trackEventProperty("PushNotificationClickthrough", "PushNotificationType", "PhotoFinish");
      }
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.selfie_ranking_menu, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    // The gallery item opens SelfieActivity's gallery and reports the item as handled; all other
    // items go to the superclass.
    switch ((item.getItemId())) {
      case R.id.option_gallery:
        ((SelfieActivity) getActivity()).openGallery();

        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }
}
