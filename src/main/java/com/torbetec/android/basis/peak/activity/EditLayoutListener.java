/*
 * Switches the activity into edit mode once the editing view has been laid out: it hides the
 * camera controls and switch layout, shows the edit controls, and binds the discard and save
 * buttons. Its package-visible fields hold the activity, the captured bitmap, the editing view and
 * the target file. Both button listeners read these fields through their host reference.
 */
package com.torbetec.android.basis.peak.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.core.view.ScalableMovableViewPort;

import java.io.File;

class EditLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final SharingCameraActivity activity;
    final Bitmap bitmap;
    final ScalableMovableViewPort port;
    final File file;

    EditLayoutListener(SharingCameraActivity activity, Bitmap bitmap, ScalableMovableViewPort port, File file) {

        this.activity = activity;
        this.bitmap = bitmap;
        this.port = port;
        this.file = file;
    }

    @Override
    public void onGlobalLayout() {
        // The listener removes itself before changing visibilities, since those changes request
        // further layout passes that would otherwise call it again.
        port.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        ((RelativeLayout) activity.findViewById(R.id.camera_controls)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) activity.findViewById(R.id.edit_controls)).setVisibility(View.VISIBLE);
        activity.cameraSwitchLayout.setVisibility(View.INVISIBLE);
        // Runs once, on the first layout pass after the photo is shown; each capture binds the
        // buttons anew, so each button holds only one click listener.
        activity.closePhotoButton.setOnClickListener(new DiscardClickListener(this));

        activity.savePhotoButton.setOnClickListener(new SaveClickListener(this));
    }
}
