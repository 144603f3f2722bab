/*
 * Handles the discard button in edit mode: it recycles the captured bitmap held by the shared
 * EditLayoutListener, then returns the activity to live camera capture.
 */
package com.torbetec.android.basis.peak.activity;

import android.view.View;

class DiscardClickListener implements View.OnClickListener {
    private EditLayoutListener host;

    DiscardClickListener(EditLayoutListener host) {

        this.host = host;
    }

    @Override
    public void onClick(View v) {

        host.bitmap.recycle();
        host.activity.resetToCapture();
    }
}
