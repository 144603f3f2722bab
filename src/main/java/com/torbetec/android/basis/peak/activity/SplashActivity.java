package com.torbetec.android.basis.peak.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.Persistent;
import com.torbetec.android.basis.peak.service.EndOFLifeDateService;
import com.torbetec.android.basis.peak.util.Action;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.Transformer;
import com.torbetec.android.core.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * The launcher. It shows nothing of its own: a logged-out user goes to LoginActivity when someone
 * has logged in on this phone before, else to the GetStartedActivity welcome; a logged-in user goes
 * to MainActivity, first through RecallDialogActivity when the recall alarm has asked for the
 * notice. The screen finishes once it has routed.
 */
public class SplashActivity extends BasisActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    private static final int REQUEST_RECALL = 1;

    @Inject
    EndOFLifeDateService endOfLifeDateService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BasisApplication) getApplication()).getObjectGraph().inject(this);

        final Persistent persistent = Global.INSTANCE.persistent;
        if (!persistent.isLoggedIn()) {
            final Intent intent = new Intent(this, persistent.isUserRegistered() ? LoginActivity.class : GetStartedActivity.class);
            startActivity(intent);
            finish();
        } else if (persistent.isNotifyRecallDialog()) {
            showRecallDialog();
        } else {
            openMain();
        }
    }

    /**
     * Asks the server for the end-of-life date and shows the recall notice with the days left;
     * without a date, MainActivity opens directly.
     */
    private void showRecallDialog() {
        endOfLifeDateService.getEndOfLifeDate().then(new Transformer<Date, Void>() {
            @Override
            public Void transform(final Date endOfLife) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (endOfLife == null) {
                            openMain();
                            return;
                        }
                        final Intent intent = new Intent(SplashActivity.this, RecallDialogActivity.class);
                        intent.putExtra("balance_days", TimeUnit.MILLISECONDS.toDays(endOfLife.getTime() - System.currentTimeMillis()));
                        intent.putExtra("date_string", DateUtil.formatMonthDayYear(endOfLife));
                        startActivityForResult(intent, REQUEST_RECALL);
                    }
                });
                return null;
            }
        }, new Action<Exception>() {
            @Override
            public void perform(Exception e) {
                Log.warn(TAG, "Could not get the end-of-life date", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openMain();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECALL) {
            openMain();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
