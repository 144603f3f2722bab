package com.torbetec.android.basis.peak.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.activity.LoginActivity;

import java.util.Date;

public class ProfileUtil {

    public static final String ACCOUNT_TYPE = "com.torbetec";
    public static final String AUTHORITY = "com.torbetec.android.datasync.provider";

    /**
     * The preface followed by the date and time in bold, e.g. "Last sync <b>Oct 1, 2015 9:30 AM</b>".
     */
    public static Spanned buildFormattedDateHtml(String preface, Date date) {
        return Html.fromHtml(preface + " <b>" + DateUtil.formatMonthDayYear(date) + " " + DateUtil.formatTime(date) + "</b>");
    }

    /**
     * Ends the login session (tokens, e-mail and cached responses) and opens the login screen as
     * a new task, so no screen of the old session stays on the back stack.
     */
    public static void logout(Context context) {
        Global.INSTANCE.persistent.clearSession();
        Global.INSTANCE.web.logout();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks before logging out; cancelling leaves everything as it is.
     */
    public static void showLogoutConfirmation(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.logout_confirmation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(activity);
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Adds the user's account for the workout sync adapter, if it is not there yet, and marks it
     * syncable for the data sync provider.
     */
    public static void addAccount(Context context, String email) {
        Account account = new Account(email, ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, null, null);
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
    }

    /**
     * The watch's gender code: 1 for "M", 0 for anything else (as in UserMetricsView, where any
     * gender other than "M" counts as female).
     */
    public static int genderToCode(String gender) {
        return "M".equals(gender) ? 1 : 0;
    }

    public static int parseGender(String gender) {
        return genderToCode(gender);
    }
}
