/*
 * Drives the watch-connection step of device setup: it turns Bluetooth on if needed, scans for and
 * connects to the watch, links it by sending the time and the user's body data, and then opens the
 * next setup screen. onCreate injects dependencies and views, then either asks the system to
 * enable Bluetooth or starts a ConnectDeviceTask. onActivityResult and tryAgain restart that path
 * after the user acts. When the watch connects, ConnectDeviceTask starts a LinkDeviceTask, and a
 * successful link calls nextStep. The connectTask and linkTask fields hold the running tasks so
 * onDestroy, cancelScan and the back button can cancel them. Failures are shown through the
 * SetupErrorLayout or a dialog.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.view.SetupErrorLayout;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.web.data.user.Anatomy;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

/**
 * Scan for device
 */
public class MIGScanActivity extends Activity {
    /**
     * Written by the scan in ConnectDeviceTask on its background thread and saved as the paired
     * address in nextStep. It stays null until a scan returns.
     */
    private String deviceAddress;

    /**
     * Filled by the object graph in onCreate, before either task is started.
     */
    @Inject BluetoothManagerWrapper bluetoothManager;
    @Inject BGDeviceManager deviceManager;
    @Inject BGRequestManager requestManager;
    @Inject ExecutorService executor;

    /**
     * Bound by ButterKnife.inject in onCreate. setScanViewsVisibility shows or hides these three
     * together.
     */
    @InjectView(R.id.scan_content) View scanContentView;
    @InjectView(R.id.loading_spinner) ProgressBar scanProgressBar;
    @InjectView(R.id.cancel_scan_button) Button scanCancelButton;

    /**
     * Reused for every Bluetooth enable request. Each request is sent with request code 1, which
     * is the code onActivityResult checks.
     */
    private Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

    /**
     * Hold the most recently started tasks so onDestroy and the cancel dialog can cancel them.
     */
    ConnectDeviceTask connectTask;
    LinkDeviceTask linkTask;
    /**
     * Looked up by the same id as scanProgressBar, so both fields refer to one view.
     * ConnectDeviceTask shows and hides it.
     */
    private ProgressBar loadingSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BasisApplication) getApplication()).getObjectGraph().inject(this);
        setContentView(R.layout.mig_scan_layout);
        // Binds the @InjectView fields through the generated view injector. setContentView must
        // run first so the ids resolve.
        ButterKnife.inject(this);

        // Set the ActionBar with a custom view
        final ActionBar actionBar = getActionBar();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent. It only appears if an action bar exists to host it.
        View customActionBarView = inflater.inflate(R.layout.actionbar_layout, null);

        TextView title = (TextView) customActionBarView.findViewById(R.id.action_bar_title);
        title.setText(getResources().getString(R.string.setup_title));

        if (actionBar != null) {
            actionBar.setCustomView(customActionBarView);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

        // enable the bluetooth if necessary
        try {
            // If the device has no Bluetooth adapter, neither branch runs and no scan starts from
            // here.
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getBluetoothAdapter();
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    startActivityForResult(enableBluetoothIntent, 1);
                    // once enabled, the rest of the flow will happen in the onActivityResult callback
                } else {
                    // attempt to connect to watch
                    connectTask = new ConnectDeviceTask();
                    connectTask.execute();
                }
            }
        } finally {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled here so neither can call back into a destroyed activity.
        if (connectTask != null) {
            // cancel(true) may interrupt the thread running doInBackground. Setting the fields to
            // null drops the references to the tasks.
            connectTask.cancel(true);
            connectTask = null;
        }
        if (linkTask != null) {
            linkTask.cancel(true);
            linkTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // May be null if the layout lacks this view. In that case no visibility changes,
            // although the else branch still starts a scan.
            SetupErrorLayout errorLayout = (SetupErrorLayout) findViewById(R.id.setup_error_custom_layout);

            // Only a cancelled enable request counts as a failure. Any other result or request
            // code, such as RESULT_OK, starts a new scan.
            if ((requestCode == 1) && (resultCode == RESULT_CANCELED)) {
                // user cancelled bluetooth enablement
                if (errorLayout != null) {
                    setScanViewsVisibility(View.INVISIBLE);
                    errorLayout.showError(SetupErrorLayout.ErrorType.BLUETOOTH_OFF);
                }
            } else {  // bluetooth has been turned on or we have no bluetooth

                // show the content screen, hide the custom error message layout
                if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
                    // Restores the scan views only while the error layout is shown, undoing the
                    // INVISIBLE set when an error was displayed.
                    setScanViewsVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }
                // attempt to connect to the watch
                connectTask = new ConnectDeviceTask();
                connectTask.execute();
            }
        } finally {
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * go to the next step in the setup flow
     */
    public void nextStep() {
        // Stores the scanned address and the connected device's name before the firmware check
        // runs on the executor.
        Global.INSTANCE.persistent.setPairedDeviceAddress(deviceAddress);
        Global.INSTANCE.persistent.setWatchName(BGDeviceManager.getDeviceName());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The firmware version is read on the executor thread, away from the UI thread,
                // and sent with the tracking event.
                String fwVersion = WatchManager.getFirmwareVersionString();
                Tracking.trackEventProperty("NUXInitialConnect", "firmware_version", fwVersion);
                // An empty version string, or firmware that WatchManager reports as supported,
                // leads to MIGUpdateActivity. Any other case first applies the sitter nudge and
                // media-control settings, then opens MainActivity at its device section.
                if (fwVersion.equals("") || WatchManager.isFirmwareSupported()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MIGScanActivity.this, MIGUpdateActivity.class);
                            // CLEAR_TOP removes any activities that sit above an existing instance
                            // of the target in the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    finish();
                } else {
                    WatchManager.applySitterNudgeSettings();
                    WatchManager.restoreMediaControl();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MIGScanActivity.this, MainActivity.class);
                            intent.putExtra("device_section", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    finish();
                }
                // Runs after either branch, so the stored anatomy is cleared whichever screen
                // opens next.
                Global.INSTANCE.persistent.setAnatomy((Anatomy) null);
            }
        });
    }

    /**
     * clean up, then go back to home page
     *
     * @param view The current view
     */
    public void cancelScan(View view) {
        // Asks for confirmation first. Because the dialog cannot be cancelled by the back key or
        // an outside tap, the user must choose one of its two buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.setup_scanning_cancel_dialog_title))
               .setMessage(getString(R.string.setup_scanning_cancel_dialog_message));
        builder.setPositiveButton(getString(R.string.setup_scanning_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel the running tasks and disconnect from the watch
                BGDeviceManager.enableReconnect();
                // Both tasks are cancelled first so their isCancelled checks stop any further
                // watch work.
                if (connectTask != null)
                    connectTask.cancel(true);
                if (linkTask != null)
                    linkTask.cancel(true);
                // The disconnect runs on its own thread, off the UI thread, and is skipped while a
                // connection attempt is in progress.
                if (!BGDeviceManager.isConnecting()) {
                    new Thread() {
                        @Override
                        public void run() {
                            Log.info("MIGScanActivity", "calling disconnectAndCloseDevice");
                            deviceManager.disconnect();
                            Log.info("MIGScanActivity", "calling disconnectAndCloseDevice returned");
                        }
                    }.start();
                }
                // go back to main screen
                Intent intent = new Intent(MIGScanActivity.this, MainActivity.class);
                intent.putExtra("device_section", true);
                // NEW_TASK combined with CLEAR_TASK starts MainActivity in a fresh task and
                // removes this setup activity from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                dialog.dismiss();
                Log.info("MIGScanActivity", "leaving CancelScan");
            }
        });
        builder.setNegativeButton(getString(R.string.nevermind), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Try to enable bluetooth or connect to the watch
     *
     * @param view The current view
     */
    public void tryAgain(View view) {
        try {
            // The tapped view's tag must hold a SetupErrorLayout.ErrorType, and the switch picks
            // the retry path from it.
            SetupErrorLayout.ErrorType errorType = (SetupErrorLayout.ErrorType) view.getTag();

            switch (errorType) {
            case WATCH_NOT_CONNECTED:
                // we timed out or failed to connect: attempt to connect again
                try {
                    // Starts a fresh scan. The error layout is then hidden so the scan views show
                    // again while the task's onPreExecute shows the spinner.
                    connectTask = new ConnectDeviceTask();
                    connectTask.execute();
                } catch(Exception ignored) {
                } finally {
                }

                SetupErrorLayout errorLayout = (SetupErrorLayout) findViewById(R.id.setup_error_custom_layout);
                if (errorLayout != null) {
                    // show the content screen, hide the custom error message layout
                    setScanViewsVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }
                break;
            case BLUETOOTH_OFF:
                // Reuses request code 1, so the result comes back through onActivityResult. There
                // it either starts a scan or shows the Bluetooth error again.
                startActivityForResult(enableBluetoothIntent, 1);
                break;
            default:
                break;
            }
        } finally {
        }
    }

    /**
     * Cancel the Setup process
     *
     * @param view The current view
     */
    public void cancelSetUp(View view) {
        // go back to main screen
        Intent intent = new Intent(MIGScanActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setFlags replaces the earlier value, so the intent carries only NEW_TASK and CLEAR_TASK,
        // and the task is cleared before MainActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Override back button to cancel setup
     *
     */
    @Override
    public void onBackPressed() {
        // Routes back-button presses through the cancel dialog. Passing null works because
        // cancelScan never reads its argument.
        cancelScan(null);
    }

    /**
     * Sets the visibility of the scan content, progress bar and cancel button
     *
     * @param value parameter for setting the view visibility
     */
    private void setScanViewsVisibility(int value) {
        // Needs the ButterKnife fields to be bound, so it is only valid after onCreate.
        scanContentView.setVisibility(value);
        scanProgressBar.setVisibility(value);
        scanCancelButton.setVisibility(value);
    }

    /**
     * Result of LinkDeviceTask.performLink. NONE means every link step succeeded; each other value
     * names the step that failed and selects the error text.
     */
    private enum LinkError {
        SERVER,
        WATCH,
        FILE,
        NONE
    }

    /**
     * Async Task to connect to the watch
     *
     */
    class ConnectDeviceTask extends AsyncTask {
        /**
         * Marks that the task has not yet reached an outcome. Every end path sets it to false.
         */
        private boolean pending = true;

        @Override
        protected Object doInBackground(Object[] params) {
            // Always returns null. onPostExecute judges success from BGDeviceManager's connection
            // state instead.
            return scanForWatch();
        }

        @Override
        protected void onPreExecute() {
            try {
                // Runs on the UI thread before the scan. Any exception clears pending and is
                // rethrown.
                loadingSpinner.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                clearPending();
                throw e;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                loadingSpinner.setVisibility(View.GONE);

                // A connected state starts linking. Any other state shows the not-connected error
                // with a retry. A cancelled task ignores the state.
                int state = BGDeviceManager.getConnectionState();
                if (!isCancelled()) {
                    if (state == IGattClient.STATE_CONNECTION_ENABLED) { // connected to watch
                        Tracking.trackEventProperty("NUXScanBTDone", "success", "yes");
                        // Linking starts only from here, after the watch reports the
                        // connection-enabled state.
                        linkTask = new LinkDeviceTask();
                        linkTask.execute();
                        pending = false;

                        WatchManager.sendPhoneName();
                    } else {
                        Tracking.trackEventProperty("NUXScanBTDone", "success", "no");
                        pending = false;
                        SetupErrorLayout errorLayout = (SetupErrorLayout) findViewById(R.id.setup_error_custom_layout);
                        if (errorLayout != null) {
                            // Hides the scan views so the error layout takes their place. tryAgain
                            // with WATCH_NOT_CONNECTED reverses this.
                            setScanViewsVisibility(View.INVISIBLE);
                            errorLayout.showError(SetupErrorLayout.ErrorType.WATCH_NOT_CONNECTED);
                        }

                    }
                } else {
                    abandonPending();
                }
            } catch (Exception e) {
                clearPending();
                throw e;
            }
        }

        private Void scanForWatch() {
            try {

                // Drops any existing connection so each scan starts from a disconnected state.
                deviceManager.disconnect();

                // make sure we don't start a long running operation if we are cancelled
                if (!isCancelled()) {
                    // take the connect time off the UI thread
                    Tracking.trackEvent("NUXScanBTStart");
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    // A partial wake lock keeps the CPU running during the scan even if the screen
                    // turns off. The finally block releases it whether the scan returns or throws.
                    PowerManager.WakeLock wlCpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MIGScanActivity");
                    wlCpu.acquire();
                    try {
                        // Blocks this background thread until the scan returns. The result is
                        // stored in deviceAddress for nextStep.
                        deviceAddress = deviceManager.scanForDevice(false, 10000, null);
                    } finally {
                        wlCpu.release();
                    }
                }

                // in case we were cancelled during the scan, disconnect after the scan.
                if (isCancelled()) {
                    deviceManager.disconnect();
                }

            } catch (Exception e) {
                // Exceptions are not swallowed: pending is cleared and the exception propagates
                // out of doInBackground.
                clearPending();
                throw e;
            } finally {
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            abandonPending();
        }

        private void clearPending() {
            if (pending) {
                pending = false;
            }
        }

        private void abandonPending() {
            if (pending) {
                pending = false;
            }
        }
    }

    /**
     * Async Task to link to the watch
     *
     */
    class LinkDeviceTask extends AsyncTask {
        private boolean pending = true;
        /**
         * Captures the outer activity once, so the result handling and the disconnect can use it
         * directly.
         */
        private MIGScanActivity scanActivity = MIGScanActivity.this;
        private BGRequestManager requestManager;
        /**
         * Filled from the server in performLink and read for the physio values later in the same
         * call.
         */
        private WebUserInfo userInfo;

        @Override
        protected Object doInBackground(Object[] params) {
            return performLink();
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Object o) {
            // Holds the value from performLink, which returns a non-null LinkError on every path
            // that returns normally.
            LinkError linkError = (LinkError) o;
            try {
                if (!isCancelled()) {
                    // Any error shows a modal dialog naming the failed step. The user stays on
                    // this screen, and no retry starts automatically.
                    if (linkError != LinkError.NONE) {
                        Tracking.trackEventProperty("NUXPairConfirm", "confirmed", "no");
                        pending = false;
                        String errorText;
                        switch (linkError) {
                        case SERVER:
                            errorText = scanActivity.getString(R.string.server);
                            break;
                        case WATCH:
                            errorText = scanActivity.getString(R.string.watch);
                            break;
                        case FILE:
                            errorText = scanActivity.getString(R.string.file);
                            break;
                        case NONE:
                            errorText = scanActivity.getString(R.string.none);
                            break;
                        default:
                            errorText = scanActivity.getString(R.string.unknown).toLowerCase();
                            break;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(scanActivity);
                        builder.setTitle(R.string.watch_linking_failed)
                               .setMessage(String.format(scanActivity.getString(R.string.watch_linking_failed_message), errorText));
                        // The OK button has no action of its own. Clicking a dialog button still
                        // dismisses the dialog.
                        builder.setPositiveButton(scanActivity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                      }
                                                  }
                        );
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(false);
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    } else {
                        pending = false;
                        // Only a successful link ends in nextStep.
                        Tracking.trackEventProperty("NUXPairConfirm", "confirmed", "yes");
                        scanActivity.nextStep();
                    }
                } else {
                    abandonPending();
                }
            } catch (Exception e) {
                clearPending();
                throw e;
            } finally {
            }
        }

        private LinkError performLink() {
            try {
                requestManager = new BGRequestManager();
                WebController.Caller caller = Global.INSTANCE.web.newCaller();
                caller.setFlags(2);
                // Each step checks isCancelled first, so a cancelled task skips the remaining
                // network and watch work.
                if (!isCancelled()) {
                    try {
                        // fetch the user info from the server
                        userInfo = caller.getUserInfo();
                    } catch (IOException | AuthenticationException e) {
                        Log.error("MIGScanActivity", "IOException " + e.getMessage());
                        // Steps run in order: user info, then time, then physio. The first failure
                        // decides the result, and a network or authentication error returns
                        // SERVER.
                        return LinkError.SERVER;
                    }
                }
                if (!isCancelled()) {
                    // set the watch time
                    LinkError linkError = BGRequestManager.setTime(new Date(), Calendar.getInstance().getTimeZone()) ? LinkError.NONE : LinkError.WATCH;
                    if (linkError != LinkError.NONE) {
                        return linkError;
                    }
                }
                // The conversion treats stored height as inches and weight as pounds. For example,
                // height 70 gives 70 × 2.54 = 177.8, cast to 177 cm, and weight 150 gives 150 /
                // 2.20462 × 10 ≈ 680.4, cast to 680 tenths of a kilogram.
                if (!isCancelled()) {
                    // send the user's age, gender, height (cm) and weight (tenths of kg) to the watch
                    return BGRequestManager.setUserPhysio(DateUtil.ageInYears(userInfo.anatomy.dob),
                                                                        ProfileUtil.genderToCode(userInfo.anatomy.gender),
                                                                        (int) (userInfo.anatomy.height * 2.54F),
                                                                        (int) (userInfo.anatomy.weight / 2.20462F * 10.0F))
                                ? LinkError.NONE : LinkError.WATCH;
                }
                // Reached only when the physio step was skipped because the task was cancelled.
                // The watch is then disconnected and NONE is returned, which onPostExecute ignores
                // for a cancelled task.
                if (isCancelled()) {
                    scanActivity.deviceManager.disconnect();
                }
                return LinkError.NONE;
            } catch (Exception e) {
                clearPending();
                throw e;
            }
        }

        @Override
        protected void onCancelled() {
            abandonPending();
        }

        private void clearPending() {
            if (pending) {
                pending = false;
            }
        }

        private void abandonPending() {
            if (pending) {
                pending = false;
            }
        }
    }
}
