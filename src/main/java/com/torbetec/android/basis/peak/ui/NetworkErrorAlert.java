package com.torbetec.android.basis.peak.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.torbetec.android.basis.peak.R;

/**
 * This class manages showing alert about a network error.
 * It is also aware of state of the activity and will not try to show if the host
 * activity is finishing.
 */
public class NetworkErrorAlert implements Runnable {
    private Activity activity = null;
    private Fragment fragment = null;
    private Context context;
    InteractionListener listener = null;

    public interface InteractionListener {
    }

    /**
     * The listener argument is ignored and the field is set to null, so the OK button below is
     * never added.
     */
    public NetworkErrorAlert(Activity activity, InteractionListener listener) {
        this.activity = activity;
        this.context = activity;
        this.listener = null;
    }


    @Override
    public void run() {
        // Showing a dialog on a finishing activity can fail with a window error, so it returns
        // silently in that case.
        if (context == null || (activity != null && activity.isFinishing())) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog;

        builder.setTitle(R.string.loading_title_failed)
                .setMessage(R.string.loading_details_failed);

        if (listener != null) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        dialog = builder.create();
        // Since no button is added while the listener is null, the dialog can be closed only by
        // touching outside it or pressing back.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
