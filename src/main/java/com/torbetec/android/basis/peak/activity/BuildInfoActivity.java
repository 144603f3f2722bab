package com.torbetec.android.basis.peak.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.torbetec.android.basis.peak.BuildConfig;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.i18nUtil;

/**
 * Shows the build and environment details, the same ones the log file header carries: app
 * version, server, user, phone, watch firmware and languages. Reached by tapping the version on the
 * login and settings screens.
 */
public class BuildInfoActivity extends BasisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(R.string.build_info_title);

        setContentView(R.layout.build_info);
        final TextView infoView = (TextView) findViewById(R.id.build_info_text);
        infoView.setText(
                "App version: " + Global.INSTANCE.getVersionName() + " (" + Global.INSTANCE.getVersionCode() + ")\n" +
                "Build type: " + (BuildConfig.DEBUG ? "debug" : "release") + "\n" +
                "Server domain: " + Global.INSTANCE.persistent.getServerDomain() + "\n" +
                "Server version: " + Global.INSTANCE.persistent.getServerVersion() + "\n" +
                "User email: " + Global.INSTANCE.persistent.getEmail() + "\n" +
                "Android OS version: " + Build.VERSION.RELEASE + "\n" +
                "Fingerprint: " + Build.FINGERPRINT + "\n" +
                "User-visible Make: " + Build.MANUFACTURER + "\n" +
                "User-visible Model: " + Build.MODEL + "\n" +
                "Firmware version: " + WatchManager.getFirmwareVersionString() + "\n" +
                "Firmware language: " + Global.INSTANCE.persistent.getLastWatchLanguage() + "\n" +
                "App language: " + i18nUtil.getLanguage());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
