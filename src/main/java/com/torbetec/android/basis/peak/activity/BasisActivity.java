package com.torbetec.android.basis.peak.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base class of the app's screens: an AppCompat activity (support fragments, support action bar,
 * v7 dialogs). showMessage puts a string resource in the action-bar title and turns the Up arrow
 * on; subclasses handle android.R.id.home themselves.
 */
public abstract class BasisActivity extends AppCompatActivity {

    protected void showMessage(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
