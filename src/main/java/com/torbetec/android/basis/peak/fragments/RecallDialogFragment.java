/*
 * Shows a recall notice in a title-less dialog inside RecallDialogActivity. newInstance stores the
 * days remaining and a date string as arguments, and onCreateView fills a counter, a pluralized
 * caption and a message from them. The dismiss button, the more-information button and the back
 * key all finish the host activity with RESULT_OK. The more-information path also opens a web page
 * through an ACTION_VIEW intent.
 */
package com.torbetec.android.basis.peak.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.RecallDialogActivity;

public class RecallDialogFragment extends BasisDialogFragment {

  public static RecallDialogFragment newInstance(long daysLeft, String recallDateString) {
    RecallDialogFragment f = new RecallDialogFragment();
    Bundle b = new Bundle();
    b.putLong("balance_days", daysLeft);
    b.putString("date_string", recallDateString);
    f.setArguments(b);

    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final RecallDialogFragment fragment = this;
    View view = inflater.inflate(R.layout.dialog_recall_info, container, false);
    // Window features must be requested before the dialog's content is set, which happens after
    // onCreateView returns, so the request is made here.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    final int daysLeft = (int) getArguments().getLong("balance_days");
    String dateString = getArguments().getString("date_string");

    TextView counter = (TextView) view.findViewById(R.id.recall_dialog_days_number);
    counter.setText(String.format("%d", daysLeft));

    // The quantity picks the plural form for daysLeft. An empty string fills the format argument,
    // because the number itself is shown by the counter above.
    final String pluralDays = getResources().getQuantityString(R.plurals.recall_countdown_days_left, daysLeft, "");
    TextView countdownText = (TextView) view.findViewById(R.id.recall_dialog_days_subtext);
    countdownText.setText(pluralDays);

    TextView messageText = (TextView) view.findViewById(R.id.dialog_message);
    // Any count of zero or below selects the zero-days message. Both messages take the date string
    // as their format argument.
    int stringResourceId = daysLeft > 0 ? R.string.recall_dialog_message_left_days : R.string.recall_dialog_message_0_days;
    String message = getResources().getString(stringResourceId, dateString);
    messageText.setText(message);

    ImageView dismissButton = (ImageView) view.findViewById(R.id.recall_dismiss_dialog);
    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Every exit path casts the host to RecallDialogActivity, so this fragment must be shown
        // inside that activity.
        RecallDialogActivity activity = ((RecallDialogActivity) fragment.getActivity());
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      }
    });

    Button moreButton = (Button) view.findViewById(R.id.more_information);
    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        RecallDialogActivity activity = ((RecallDialogActivity) fragment.getActivity());
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
        Intent recallIntent = new Intent(Intent.ACTION_VIEW);
        recallIntent.setData(
            Uri.parse("http://www.vendor.example/learn-more"));
        activity.startActivity(recallIntent);
      }
    });

    // The root view must be focusable and focused to receive key events, which lets the listener
    // below see the back key.
    view.setFocusableInTouchMode(true);
    view.requestFocus();
    view.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // Only the key-down of BACK is consumed. Its key-up and all other keys return false and
          // keep their default handling.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            RecallDialogActivity activity = ((RecallDialogActivity) fragment.getActivity());
            activity.setResult(Activity.RESULT_OK);
            activity.finish();

            return true;
          }
        }

        return false;

      }
    });
    return view;
  }
}
