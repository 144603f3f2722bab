/*
 * Records the outcome of one sync run: a numeric result code, category strings, start and end
 * times, counters, the step reached and free-form details text. Callers create it with a code or
 * blank, update it through setResult, appendDetails and logException, then read it through
 * getDescription, getStepName and getDuration, or show it with showErrorDialog. Result codes map
 * to strings and dialog contents through switches on the constants below, so a new code needs a
 * case in each switch or it gets the unknown text and a title-only dialog. The static dialogFlags
 * is shared by every instance.
 */
package com.torbetec.android.basis.peak;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.torbetec.android.basis.peak.activity.LoginActivity;
import com.torbetec.android.basis.peak.util.ExceptionUtil;
import com.torbetec.android.core.Log;

import java.util.Date;

public class SyncResult {
    /**
     * Holds one of the int constants declared below; 7 and values past 13 have no constant and
     * fall to the default branches.
     */
    public int resultCode;

    // category - the super category of the result
    public String category = Category.OTHER;
    // subCategory - more specific details for aggregating similar results
    public String subCategory = SubCategory.OTHER;
    // message - a detailed description of the result
    public String message = "";

    // startTime - when this sync code started
    public Date startTime;
    /**
     * Set by the code constructor and by setResult; stays null after the no-argument constructor
     * until setResult runs.
     */
    public Date endTime;

    public String note;
    public String tag;

    // fetched/added/uploaded count
    public Integer syncCount;
    public Integer recordCount;
    public Integer uploadCount;

    public Float fromValue;
    public Float toValue;

    /**
     * Starts empty and grows through appendDetails; shown in error dialogs only when extended
     * details are enabled for that case.
     */
    public String details = "";

    // bitmask flags for showing sync result dialogs
    public static final int DIALOG_ON_COMPLETE = 1 << 0;

    /**
     * Static, so one mask governs every SyncResult; with the default mask, a showErrorDialog call
     * passing DIALOG_ON_COMPLETE includes details and a call passing 0 does not.
     */
    public static int dialogFlags = DIALOG_ON_COMPLETE;

    /**
     * Sync step number, 1 to 7 as read by getStepName; the default 0 reads as Unknown.
     */
    public int step;

    /**
     * Start and end both get the current time, so getDuration is about zero until setResult
     * refreshes endTime.
     */
    public SyncResult(int resultCode) {
        this.resultCode = resultCode;
        this.startTime = new Date();
        this.endTime = new Date();
    }

    /**
     * Leaves both times null, which getDuration reports as 0, and keeps the field defaults: code
     * 0, which equals SUCCESS, the other category, and an empty message and details.
     */
    public SyncResult() {
    }

    public final static class Category {
        // generic categories
        public static final String OTHER = "other";

        private Category() {}
    }
    public final static class SubCategory {
        // generic subcategories
        public static final String OTHER = Category.OTHER;

        private SubCategory() {}
    }

    /**
     * Codes tested by getDescription and showErrorDialog; 7 is not assigned.
     */
    public static final int SUCCESS                     = 0;
    public static final int FAILED                      = 1;
    public static final int NO_DATA                     = 2;

    public static final int USER_LOGGED_OUT             = 3;
    public static final int WATCH_NOT_FOUND             = 4;
    public static final int SERVICE_CONNECTION_FAILED   = 5;
    public static final int BLUETOOTH_DISABLED          = 6;
    public static final int NOT_USERS_REGISTERED_WATCH  = 8;
    public static final int USER_CANCELLED              = 9;
    public static final int UNSUPPORTED_FIRMWARE        = 10;
    public static final int SERVER_ERROR_RESPONSE       = 11;
    public static final int UPLOAD_LIMIT_EXCEEDED       = 12;
    public static final int SYNC_DATA_FILE_ERROR        = 13;


    public final static String STEP_READ_PROFILE        = "ReadProfile";
    public final static String STEP_VERIFY_OWNER        = "VerifyOwner";
    public final static String STEP_READ_DATA           = "ReadData";
    public final static String STEP_UPLOAD_DATA         = "UploadData";
    public final static String STEP_ERASE_DATA          = "EraseData";
    public final static String STEP_SERVER_PROCESSING   = "ServerProcessing";
    public final static String STEP_FETCH_PROCESSED_DATA= "FetchProcessedData";

    /**
     * Stamps endTime with the current time, so calling it when the sync finishes fixes the
     * duration; all four arguments are stored as given, nulls included.
     */
    public final void setResult(int resultCode, String message, String category, String subCategory) {
        this.endTime = new Date();
        this.resultCode = resultCode;
        this.message = message;
        this.category = category;
        this.subCategory = subCategory;
    }

    /**
     * Maps resultCode to a localized string resource; any code without a case, such as 7, gets the
     * unknown string.
     */
    public final String getDescription(Context context) {
        switch (resultCode) {
            case SUCCESS:
                return context.getString(R.string.success);
            case FAILED:
                return context.getString(R.string.failed);
            case NO_DATA:
                return context.getString(R.string.no_data);
            case USER_LOGGED_OUT:
                return context.getString(R.string.logged_out);
            case WATCH_NOT_FOUND:
                return context.getString(R.string.no_watch);
            case SERVICE_CONNECTION_FAILED:
                return context.getString(R.string.service_connection_failed);
            case BLUETOOTH_DISABLED:
                return context.getString(R.string.bluetooth_disabled);
            case NOT_USERS_REGISTERED_WATCH:
                return context.getString(R.string.not_users_registered_watch);
            case USER_CANCELLED:
                return context.getString(R.string.user_cancelled);
            case UNSUPPORTED_FIRMWARE:
                return context.getString(R.string.unsupported_firmware);
            case SERVER_ERROR_RESPONSE:
                return context.getString(R.string.server_error_response);
            case UPLOAD_LIMIT_EXCEEDED:
                return context.getString(R.string.upload_limit_exceeded);
            case SYNC_DATA_FILE_ERROR:
            	return context.getString(R.string.sync_data_file_error);
            default:
                return context.getString(R.string.unknown);
        }
    }

    // step numbers of the sync sequence
    public final String getStepName() {
        // Example: step 4 returns UploadData; 0 or 8 returns Unknown.
        switch(step) {
            case 1:
                return STEP_READ_PROFILE;
            case 2:
                return STEP_VERIFY_OWNER;
            case 3:
                return STEP_READ_DATA;
            case 4:
                return STEP_UPLOAD_DATA;
            case 5:
                return STEP_ERASE_DATA;
            case 6:
                return STEP_SERVER_PROCESSING;
            case 7:
                return STEP_FETCH_PROCESSED_DATA;
            default:
                return "Unknown";
        }
    }

    /**
     * The millisecond difference divided by 1000f gives seconds as a float, widened to double; for
     * example, start 1000 ms and end 3500 ms give 2.5. If either time is null the result is 0.
     */
    public final double getDuration() {
        if (endTime == null || startTime == null) {
            return 0;
        }
        return ((endTime.getTime() - startTime.getTime()) / 1000f);
    }

    public final void showErrorDialog(final Context context, int flag) {
        // True when the flag shares a bit with the static mask; it only decides whether the stored
        // details text is attached, in the cases that check it.
        boolean extendedDetails = (dialogFlags & flag) != 0;
        Resources rsrc = context.getResources();
        ErrorDialog d = new ErrorDialog(context);
        // Every code gets this title; SUCCESS and unlisted codes fall to default and show only the
        // title.
        d.setTitle(R.string.error_sync_failed);
        switch (this.resultCode) {
            case FAILED:
                // The step name is appended directly after the summary text, so a FAILED result at
                // step 3 ends with ReadData.
                d.setSummary(rsrc.getString(R.string.error_sync_failed_summary) + getStepName());
                if (extendedDetails) {
                    d.setDetails(this.details);
                }
            break;
            case NO_DATA:
                d.setSummaryResId(R.string.error_sync_no_data_summary);
                if (extendedDetails) {
                    d.setDetails(this.details);
                }
            break;
            case BLUETOOTH_DISABLED:
                d.setSummaryResId(R.string.error_sync_bluetooth_disabled_summary);
                d.setDetailsResId(R.string.error_sync_bluetooth_disabled_details);
                // On dismiss, checks the Bluetooth adapter again and asks the system to enable it
                // only if it is still off, so a user who turned it on meanwhile sees no second
                // prompt.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                        if (!mgr.getAdapter().isEnabled()) {
                            Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            context.startActivity(enable);
                        }
                    }
                });
            break;
            case USER_LOGGED_OUT:
               d.setSummaryResId(R.string.error_sync_login_expired_summary);
               d.setDetailsResId(R.string.error_sync_login_expired_details);
               d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                   @Override
                   public void onDismiss(DialogInterface dialog) {
                       // NEW_TASK lets this start from a non-activity context such as the
                       // application context.
                       Intent intent = new Intent(context, LoginActivity.class);
                       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       context.startActivity(intent);
                   }
               });
            break;
            case WATCH_NOT_FOUND:
               d.setSummaryResId(R.string.error_sync_no_watch_connected_summary);
               if (extendedDetails) {
                   d.setDetails(this.details);
               }
            break;
            case SERVICE_CONNECTION_FAILED:
                d.setSummaryResId(R.string.error_sync_no_server_connection_summary);
                if (extendedDetails) {
                    d.setDetails(this.details);
                }
            break;
            case USER_CANCELLED:
               d.setSummaryResId(R.string.error_sync_stopped_by_request_summary);
               if (extendedDetails) {
                   d.setDetails(this.details);
               }
            break;
            case UNSUPPORTED_FIRMWARE:
               d.setSummaryResId(R.string.error_sync_unsupported_firmware_summary);
               if (extendedDetails) {
                   d.setDetails(this.details);
               }
            break;
            case SERVER_ERROR_RESPONSE:
               d.setSummaryResId(R.string.error_sync_server_error_summary);
               if (extendedDetails) {
                   d.setDetails(this.details);
               }
            break;
            case UPLOAD_LIMIT_EXCEEDED:
               d.setSummaryResId(R.string.error_sync_upload_limit_summary);
               // The upload-limit and Bluetooth cases use fixed detail resources, ignoring
               // extendedDetails and the stored details.
               d.setDetailsResId(R.string.error_sync_upload_limit_details);
            break;
            case SYNC_DATA_FILE_ERROR:
            	  d.setSummaryResId(R.string.error_sync_insufficient_space_summary);
                // Sets details to an empty string whatever extendedDetails is.
                d.setDetails("");
             break;
            default:
                break;
        }
        // Shown for every code, including SUCCESS.
        d.show();
    }

    /**
     * Puts a newline before the new text whenever details is non-null, so the first append onto
     * the default empty string also starts with a newline: appending a then b gives newline, a,
     * newline, b.
     */
    public final void appendDetails(String str) {
        if (this.details != null) {
            this.details += "\n";
        }
        this.details += str;
    }

    public final void logException(Exception e) {
       // The exception text followed by its stack trace is both logged and appended to details, so
       // it appears in the dialog when details are shown.
       String msg = e.toString() + ExceptionUtil.stackTraceToString(e);
       Log.error("SyncResult", msg);
       appendDetails(msg);
    }
}
