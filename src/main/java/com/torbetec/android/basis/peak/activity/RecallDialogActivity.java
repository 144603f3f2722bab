/*
 * Shows RecallDialogFragment over a plain layout, built from a day count and a date string carried
 * by the starting intent, and clears the persistent flag for showing the recall dialog.
 */
package com.torbetec.android.basis.peak.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.fragments.RecallDialogFragment;

public class RecallDialogActivity extends BasisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recall_activity);
        // The flag is cleared as soon as the screen is created, before the dialog appears, so it
        // reads false from then on whatever the user does with the dialog.
        Global.INSTANCE.persistent.setNotifyRecallDialog(false);
        // balance_days is read as a long, 0 when missing, and narrowed to int; date_string is null
        // when that extra is absent.
        RecallDialogFragment recall = RecallDialogFragment.newInstance(
                (int) getIntent().getLongExtra("balance_days", 0L),
                getIntent().getStringExtra("date_string"));

        recall.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item sets RESULT_OK and finishes the activity, then still passes the item to
        // the base class.
        setResult(RESULT_OK);
        finish();

        return super.onOptionsItemSelected(item);
    }
}
