/*
 * Reads the language from i18nUtil.getLanguage() on every broadcast it receives and records it as
 * a Crashlytics key and as the AppLanguage people property. The flag and service start happen only
 * when hasLanguageChanged reports true, so broadcasts that leave the language unchanged just
 * refresh the two recorded values.
 */
package com.torbetec.android.basis.peak.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.SyncService;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.i18nUtil;

/**
 * Records the app language on a locale change and, if the language changed, starts a locale
 * update in the {@link SyncService}.
 */
public class LocaleChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = LocaleChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String locale = i18nUtil.getLanguage();
        Crashlytics.setString("app_language", locale);

        Tracking.setPeopleProperties(Pair.create("AppLanguage", locale));

        if (i18nUtil.hasLanguageChanged())
        {
            // The persistent flag is set before the service is started, so it is already true by
            // the time SyncService handles the runLocaleUpdate action.
            Global.INSTANCE.persistent.setLocaleUpdatePending(true);
            Intent syncIntent = new Intent(context, SyncService.class);
            // send the "runLocaleUpdate" message to the service
            syncIntent.setAction("runLocaleUpdate");
            context.startService(syncIntent);
        }

    }

}
