package com.torbetec.android.basis.peak.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Comparator;

class AppWhitelistActivity$3 implements Comparator {

    @Override
        public int compare(Object obj, Object obj1) {
            // Compares by display label, which is case-sensitive and uses String.compareTo. Labels
            // are loaded on every comparison, which makes sorting cost more.
            PackageManager packagemanager = activity.getPackageManager();
            ApplicationInfo applicationinfo = (ApplicationInfo) obj;
            ApplicationInfo applicationinfo1 = (ApplicationInfo) obj1;
            return applicationinfo.loadLabel(packagemanager).toString().compareTo( applicationinfo1.loadLabel(packagemanager).toString());

        }

        private AppWhitelistActivity activity;

    AppWhitelistActivity$3(AppWhitelistActivity aw) {
        activity = aw;
    }
}
