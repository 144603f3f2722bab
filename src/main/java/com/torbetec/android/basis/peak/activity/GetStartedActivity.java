/*
 * Drives the first setup screen, which swaps between a welcome panel and a charger panel within
 * the same layout. getStarted switches to the charger panel and sets started. While started is
 * true, onBackPressed, including the logo tap that getStarted installs, switches back to the
 * welcome panel instead of leaving. A "yes" charging answer goes to login or registration
 * depending on whether a user is already registered; a "no" answer opens a dialog that closeDialog
 * dismisses. Each step records a tracking event.
 */
package com.torbetec.android.basis.peak.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.Tracking;

/**
 * Basis device setup start page
 */
public class GetStartedActivity extends OverlayActivity {

    private boolean started;
    private AlertDialog notChargingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       this.setContentView(R.layout.get_started_layout);
       TextView tos = (TextView)this.findViewById(R.id.tos_text);
       // The later LinkMovementMethod replaces the scrolling one; it still scrolls and also makes
       // links in the HTML terms text clickable.
       tos.setMovementMethod(new ScrollingMovementMethod());
       tos.setText(Html.fromHtml(getString(R.string.setup_tos)));
       tos.setMovementMethod(LinkMovementMethod.getInstance());
       Tracking.trackEvent("NUXWelcomeLoad");

       ((TextView)this.findViewById(R.id.learn_more)).setText(Html.fromHtml(getString(R.string.setup_learn_more)));
    }

    public void nextStep(View view) {
       Tracking.trackEventProperty("NUXIsChargingAnswer", "answer", "yes");
       Intent signinIntent;
       if (Global.INSTANCE.persistent.isUserRegistered()) {
            signinIntent = new Intent(this, LoginActivity.class);
       } else {
            signinIntent = new Intent(this, UserRegistrationActivity.class);
       }
       // CLEAR_TOP removes the activities above an existing instance of the target in the task
       // instead of stacking another instance.
       signinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       startActivity(signinIntent);
    }

    public void getStarted(View view) {
       Tracking.trackEvent("NUXWelcomeStart");
       started = true;
       final GetStartedActivity activity = this;

       ImageView actionBar = (ImageView)findViewById(R.id.basis_logo);
       actionBar.setImageResource(R.drawable.actionbar_back_heart_icon);
       actionBar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
             activity.onBackPressed();
          }
       });

       findViewById(R.id.get_started_layout).setVisibility(View.GONE);
       findViewById(R.id.place_charger_layout).setVisibility(View.VISIBLE);
       findViewById(R.id.get_started_login_view).setVisibility(View.GONE);
       Tracking.trackEvent("NUXChargeItLoad");
    }

    public void goToLogin(View view) {
       Tracking.trackEvent("NUXWelcomeLoginLink");
       startActivity(new Intent(this, LoginActivity.class));
       // Finishing here means that back from login does not return to the welcome screen.
       finish();
    }

    public void learnMore(View view) {
       Tracking.trackEvent("NUXWelcomeStoreLink");
       Intent learnMore = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.setup_learn_more_link)));
       startActivity(learnMore);
    }

    @Override
    public void onBackPressed() {
       if (started) {
          started = false;
          ImageView actionBar = (ImageView)findViewById(R.id.basis_logo);
          actionBar.setImageResource(R.drawable.actionbar_navigation);
          // Removing the listener stops the logo from acting as back once the welcome panel shows
          // again.
          actionBar.setOnClickListener(null);

          findViewById(R.id.get_started_layout).setVisibility(View.VISIBLE);
          findViewById(R.id.place_charger_layout).setVisibility(View.GONE);
          findViewById(R.id.get_started_login_view).setVisibility(View.VISIBLE);
       } else {
          super.onBackPressed();
       }
    }

    public void notCharging(View view) {
       Tracking.trackEventProperty("NUXIsChargingAnswer", "answer", "no");
       AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
       alertDialog.setView(this.getLayoutInflater().inflate(R.layout.not_charging_layout, null));
       // Each call builds a new dialog and keeps only the latest one, which is the one closeDialog
       // dismisses. The dialog ignores outside taps, so it closes through back or closeDialog.
       notChargingDialog = alertDialog.create();
       notChargingDialog.setCanceledOnTouchOutside(false);
       notChargingDialog.show();
    }

    public void closeDialog(View view) {
       if (notChargingDialog != null) {
          notChargingDialog.dismiss();
       }
    }
}
