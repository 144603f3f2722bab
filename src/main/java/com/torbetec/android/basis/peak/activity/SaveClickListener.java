/*
 * Saves the edited photo when the save button is tapped. It takes the drawing cache of the editing
 * view, crops it to the square given in the activity's intent extras, and writes it as a JPEG to
 * the file created for this capture. It then finishes the activity with that file's URI as an OK
 * result. If the write fails, it logs the error, shows a toast and leaves the activity open.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.core.Log;

import java.io.FileOutputStream;
import java.io.IOException;

class SaveClickListener implements View.OnClickListener {
    private EditLayoutListener host;

    SaveClickListener(EditLayoutListener host) {

        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // This works only because showCapturedBitmap enabled the drawing cache on the port.
        Bitmap editedBitmap = host.port.getDrawingCache();

        Bundle bundle = host.activity.getIntent().getExtras();
        // The crop uses the same four extras as the mask square. With left 100, top 200, right 500
        // and bottom 600, the saved region is 400 by 400 pixels starting at (100, 200).
        Bitmap cropped = Bitmap.createBitmap(
                editedBitmap,
                bundle.getInt("left"),
                bundle.getInt("top"),
                bundle.getInt("right") - bundle.getInt("left"),
                bundle.getInt("bottom") - bundle.getInt("top"));
        host.port.destroyDrawingCache();


        // save edited to file
        // Write to SD Card
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(host.file);
            // JPEG quality is 70 on the 0 to 100 scale, and the cropped bitmap is recycled once it
            // has been written.
            cropped.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            cropped.recycle();
            Intent returnIntent = new Intent();
            returnIntent.setData(Uri.fromFile(host.file));
            // The caller receives the saved file's URI as the result data, and finish closes the
            // activity right after.
            host.activity.setResult(Activity.RESULT_OK, returnIntent);
            host.activity.finish();


        } catch (IOException e) {
            Log.error(SharingCameraActivity.logTag,
                    "cannot save file: pictureFile: "
                            + host.file.getAbsolutePath(), e);
            Toast.makeText(host.activity, R.string.save_error, Toast.LENGTH_LONG).show();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.error(SharingCameraActivity.logTag,
                            "could not close image output stream", e);
                }
            }
        }
    }
}
