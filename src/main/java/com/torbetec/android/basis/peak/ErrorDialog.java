/*
 * Shows an error as a summary and details in the error_dialog layout, with an OK button that
 * dismisses the dialog. The text setters look up their TextView on each call, and the resource-id
 * variants resolve the string through the dialog's context first.
 */
package com.torbetec.android.basis.peak;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorDialog extends Dialog {

    public ErrorDialog(Context context) {
        super(context);
        // Must run before any findViewById here; otherwise the lookups return null and the setters
        // throw.
        setContentView(R.layout.error_dialog);

        Button okButton = (Button)findViewById(R.id.error_button_ok);
        okButton.setOnClickListener(new OkButtonListener());
    }

    public final void setSummary(CharSequence summary) {
        TextView summaryView = (TextView)findViewById(R.id.error_summary);
        summaryView.setText(summary);
    }

    public final void setSummaryResId(int resId) {
        setSummary(getContext().getResources().getString(resId));
    }

    public final void setDetails(CharSequence details) {
        TextView detailsView = (TextView)findViewById(R.id.error_details);
        detailsView.setText(details);
    }

    public final void setDetailsResId(int resId) {
        setDetails(getContext().getResources().getString(resId));
    }

    private class OkButtonListener implements View.OnClickListener {

        /**
         * Holds the enclosing dialog so onClick can dismiss it.
         */
        private ErrorDialog dialog;

        private OkButtonListener() {
            dialog = ErrorDialog.this;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }
}
