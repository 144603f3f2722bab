/*
 * Runs the guided firmware update for a watch during setup as a small state machine. CHARGE checks
 * charging and FIRMWARE_INSTALL shows a slide show and starts the transfer. FIRMWARE_UPDATED,
 * LOW_BATTERY and RECONNECT show waiting screens, and DONE offers to continue. changeState both
 * redraws the screen for the new state and launches that state's work, so each transition goes
 * through it. Results arrive from FirmwareUpdateManager callbacks, Otto bus events, a BLE message
 * listener and a local status broadcast, so UI work is posted with runOnUiThread. updateDone is
 * shared with the reconnect step, and stopUpdate cancels both managers before each non-CHARGE
 * state and on destroy.
 */
package com.torbetec.android.basis.peak.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.FirmwareUpdateListener;
import com.torbetec.android.basis.peak.FirmwareUpdateManager;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.ReconnectListener;
import com.torbetec.android.basis.peak.ReconnectManager;
import com.torbetec.android.basis.peak.fragments.FrmUpdateSlideShowFragment;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.service.TimeSyncService;
import com.torbetec.android.basis.peak.uicomponents.ViewPagerCustomDuration;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.util.i18nUtil;
import com.torbetec.android.basis.peak.view.SetupErrorLayout;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.data.SerialNumberResponseData;
import com.torbetec.android.ble.data.UpdateCompleteRequestData;
import com.torbetec.android.ble.events.FWUCompleteEvent;
import com.torbetec.android.ble.events.FWUploadCompleteEvent;
import com.torbetec.android.ble.events.SendingFWUSegmentEvent;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.json.JSONObject;

public class MIGUpdateActivity extends BasisActivity implements FirmwareUpdateListener, ReconnectListener {

    /**
     * Screen states. changeState switches on them twice: first to lay out the views, then to start
     * or cancel work.
     */
    enum State {
        CHARGE,
        FIRMWARE_INSTALL,
        FIRMWARE_UPDATED,
        LOW_BATTERY,
        RECONNECT,
        DONE
    }

    public enum FirmwareUpdateStatus {
        UPDATE_AVAILABLE, NO_UPDATE_AVAILABLE, ERROR
    }

    private static final String THIS_CLASS = "MIGUpdateActivity";

    /**
     * Delay between automatic slide advances: 7 seconds, which is 7000 ms.
     */
    private static final long AUTO_SLIDE_TIME = TimeUnit.SECONDS.toMillis(7);

    public ProgressBar progressBar;
    public RelativeLayout progressLayout;
    public LinearLayout debugLayout;
    public ProgressBar loadingSpinner;
    SetupErrorLayout errorLayout;
    public TextView headerText;
    public TextView subHeaderText;
    public ImageView imageView;
    public Button learnMoreButton;
    public Button nextButton;
    public TextView progressText;
    public TextView keepCloseText;
    @Inject protected BGRequestManager requestManager;
    @Inject IGattClient gattClient;
    @Inject Bus bus;
    @Inject FirmwareUpdateManager firmwareUpdateManager;
    @Inject ReconnectManager reconnectManager;
    @Inject BGDeviceManager deviceManager;
    @Inject ExecutorService executor;
    private State state;
    /**
     * Counts onProgress calls on older firmware. This counter, not the reported progress value, is
     * what the bar displays.
     */
    private int progressCount = 0;
    public AlertDialog dialog;
    private String userName;
    private WebUserInfo userInfo;
    private String serialNumber;
    private String serialNumberText;

    /**
     * Created while the activity is constructed on the main thread, so the slide advances it posts
     * run on the UI thread.
     */
    private Handler handler = new Handler();

    private ViewPagerCustomDuration viewPager;
    private List<Fragment> slides = new ArrayList<Fragment>();
    private MIGUpdateActivity.SlideShowAdapter slideShowAdapter;

    /**
     * Starts true and is set true again in onUpdateStarted. The watch's completion message after
     * reboot overwrites it with the reported outcome. The same AtomicBoolean is handed to
     * ReconnectManager.reconnect, so a write made on any thread is seen there.
     */
    private final AtomicBoolean updateDone = new AtomicBoolean(true);
    /**
     * Holds progressCount as of the last drawn step. onProgress compares against it to spot a
     * final callback that skips ahead.
     */
    private int lastProgress = 0;
    /**
     * Incremented only by the retry for FIRMWARE_INSTALL_FAILED. Any value above zero switches
     * error screens to the variant for repeated failures.
     */
    int failureCount;
    /**
     * Set when the last progress step was swallowed. onStatus then animates the rest of the bar
     * before entering RECONNECT.
     */
    boolean progressJumped;

    /**
     * Registered statically on BGRequestManager in onCreate and removed in onDestroy, so it only
     * receives messages while this screen exists.
     */
    private BGMessageListener messageListener = new BGMessageListener() {
        @Override
        public void onDataReceived(BGData data) {
            if (data instanceof UpdateCompleteRequestData) {
                boolean success = ((UpdateCompleteRequestData) data).isSuccessful();

                // The reconnect step reads this same flag object, so the watch-reported result
                // decides the outcome it sees.
                updateDone.set(success);
                Log.info(THIS_CLASS, "Update completed (received message after watch reboot)");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mig_update_layout);
        // Both the views and the injected fields must be bound before changeState below. The
        // CHARGE step reads gattClient and executor, and every state screen touches the bound
        // views.
        ButterKnife.inject(this);
        ((BasisApplication)getApplication()).getObjectGraph().inject(this);

        // The transferring string is a format with one integer percent, which starts at 0.
        progressText.setText(String.format(getString(R.string.setup_updating_transferring), 0));

        showMessage(R.string.setup_title);
        viewPager = (ViewPagerCustomDuration) findViewById(R.id.pager);
        BGRequestManager.addMessageListener(messageListener);

        // Listens for device-status broadcasts from the BLE layer. The receiver is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("com.torbetec.android.ble.action_ble_device_status"));

        // Entering CHARGE runs the charging check at once, so the install can start without user
        // input when the watch is connected.
        changeState(State.CHARGE);
        Tracking.trackEvent("NUXUpdateLoad");
        Global.INSTANCE.persistent.markFirmwareUpdateStarted();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Otto only delivers events to registered subscribers, so segment and completion events
        // posted while the screen is paused are not received here.
        bus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);

        new StringBuilder("WatchManager sUpdateDone: ").append(WatchManager.firmwareUpdateComplete);
        // A completion already flagged on WatchManager moves straight to DONE. finishUpdate clears
        // the flag, so this fires only once per completion.
        if(WatchManager.firmwareUpdateComplete)
        {
            finishUpdate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        BGRequestManager.removeMessageListener(messageListener);
        // Drops any pending slide advance so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        stopUpdate();
    }


    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to disconnected, so such an intent also counts as a
            // disconnect. Only the post-transfer states FIRMWARE_UPDATED and LOW_BATTERY react; a
            // disconnect during CHARGE or FIRMWARE_INSTALL is ignored here.
            if (intent.getIntExtra("com.torbetec.android.ble.extra_device_status", IGattClient.STATE_DISCONNECTED) == IGattClient.STATE_DISCONNECTED
                    && (state == State.FIRMWARE_UPDATED || state == State.LOW_BATTERY)) {
                Tracking.trackEvent("NUXUpdateDisconnect");
                changeState(State.RECONNECT);
            }
        }
    };

    /**
     * Must run on the UI thread, since both switches touch views. Background callers reach it
     * through runOnUiThread or animator listeners. Each call redraws the screen and then starts
     * the state's work, so calling it again with the same state, RECONNECT aside, restarts that
     * work.
     */
    private void changeState(final State newState) {
        new StringBuilder("changeState:").append(newState);
        // The update's success status and the watch's upload-complete event both lead to
        // RECONNECT; the reconnect is started once, a second start would tear down the first.
        if (newState == State.RECONNECT && state == State.RECONNECT) {
            return;
        }
        this.state = newState;
        // First pass: lay out the screen for the new state.
        switch (state) {
            case CHARGE:
                checkCharging();
                break;
            case FIRMWARE_INSTALL:
                // buildSlides also restarts the automatic slide timer from the first slide.
                buildSlides();
                Tracking.trackEvent("NUXTransferStart");
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressText.setText(String.format(getString(R.string.setup_updating_transferring), 0));
                if (Global.INSTANCE.persistent.isDebugMode()) {
                    debugLayout.setVisibility(View.VISIBLE);
                }
                break;
            case LOW_BATTERY:
                viewPager.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                debugLayout.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.GONE);
                headerText.setText(getResources().getString(R.string.setup_updating_keep_charging));
                subHeaderText.setVisibility(View.VISIBLE);
                learnMoreButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.image_charging);
                imageView.setVisibility(View.VISIBLE);
                keepCloseText.setVisibility(View.VISIBLE);
                break;
            // FIRMWARE_UPDATED and RECONNECT share the restart screen with the spinner showing.
            case FIRMWARE_UPDATED:
            case RECONNECT:
                viewPager.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                debugLayout.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.VISIBLE);
                headerText.setText(getResources().getString(R.string.setup_updating_restart));
                subHeaderText.setVisibility(View.GONE);
                learnMoreButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.keep_close);
                imageView.setVisibility(View.VISIBLE);
                keepCloseText.setVisibility(View.VISIBLE);
                break;
            case DONE:
                Tracking.trackEvent("NUXUpdateReconnect");
                Tracking.trackEventProperty("NUXTransferDone", "success", "yes");
                viewPager.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                debugLayout.setVisibility(View.GONE);
                loadingSpinner.setVisibility(View.GONE);
                headerText.setText(getResources().getString(R.string.setup_updating_complete));
                subHeaderText.setVisibility(View.GONE);
                learnMoreButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(getResources().getString(R.string.setup_continue));
                imageView.setImageResource(R.drawable.setup);
                // The setup header is hidden only on the DONE screen.
                findViewById(R.id.setup_header).setVisibility(View.GONE);
                findViewById(R.id.setup_header_text).setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                keepCloseText.setVisibility(View.GONE);
                break;
        }

        // Second pass: start or cancel the work that belongs to the state.
        switch (state) {
            case CHARGE:

                break;
            case FIRMWARE_INSTALL:
                // Cancels any transfer or reconnect still running before a retry. The counters are
                // then reset so jump detection in onProgress starts from zero.
                stopUpdate();

                lastProgress = 0;
                progressCount = 0;
                progressJumped = false;

                // Runs off the UI thread because it includes a web request through WebController.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        TimeSyncService.startSetDeviceTime(Global.INSTANCE.appContext());
                        TimeSyncService.startSetDeviceTimezone(Global.INSTANCE.appContext());

                        // Expects exactly three entries, with the second holding a version whose
                        // text after the last dot is an integer. For an entry a.b.5, the prefix is
                        // a.b and the suffix is 5. The entry must contain a dot and a numeric
                        // tail, because it is parsed before the try block. Any other shape falls
                        // back to a full startUpdate.
                        final String[] partitionVersions = WatchManager.getLanguageNames();
                        new StringBuilder("partition versions: ").append(partitionVersions);
                        if(partitionVersions.length == 3 && !TextUtils.isEmpty(partitionVersions[1])){
                            final String partitionVersion2 = partitionVersions[1];
                            final int dotIdx = partitionVersion2.lastIndexOf('.');
                            final String languagesVersionPrefix = partitionVersion2.substring(0, dotIdx);
                            final int languagesVersionSuffix = Integer.parseInt(partitionVersion2.substring(dotIdx + 1, partitionVersion2.length()));
                            // The server is only asked when the suffix matches the current
                            // language and a watch address is known. Otherwise a full update
                            // starts.
                            if(languagesVersionSuffix != -1 && i18nUtil.isCurrentLanguage(languagesVersionSuffix) && !TextUtils.isEmpty(WatchManager.getWatchAddress())) {
                                final WebController.Caller caller = Global.INSTANCE.web.newCaller();
                                try {
                                    final String firmwareInfo = caller.fetchRaw(WatchManager.getPlatformName(), WatchManager.getWatchAddress(), languagesVersionPrefix, languagesVersionSuffix);
                                    new StringBuilder("Firmware Info: ").append(firmwareInfo);
                                    // optBoolean yields false when usable is absent, so a reply
                                    // without it leads to a full update.
                                    final boolean usable = new JSONObject(firmwareInfo).optBoolean("usable", false);
                                    new StringBuilder("Firmware usable: ").append(usable);
                                    // When usable, the version is stored globally and WatchManager
                                    // loads partition 1; startUpdate is not called on this path.
                                    if(usable) {
                                        Global.INSTANCE.firmwareVersionToBeInstalled = partitionVersion2;
                                        WatchManager.loadFirmwarePartition(1);
                                    }
                                    else{
                                        firmwareUpdateManager.startUpdate(MIGUpdateActivity.this);
                                    }
                                }
                                catch(Exception exception){
                                    Log.error("LOG_TAG", "error to access firmware info", exception);
                                    firmwareUpdateManager.startUpdate(MIGUpdateActivity.this);
                                }
                            }
                            else {
                                firmwareUpdateManager.startUpdate(MIGUpdateActivity.this);
                            }
                        }
                        else{
                            firmwareUpdateManager.startUpdate(MIGUpdateActivity.this);
                        }
                        return null;
                    }
                }.execute();
                break;
            case LOW_BATTERY:
            case FIRMWARE_UPDATED:
                stopUpdate();
                break;
            case RECONNECT:
                stopUpdate();
                reconnectManager.reconnect(userName, updateDone, this);
                break;
            case DONE:
                stopUpdate();
                Global.INSTANCE.startSyncService(getApplicationContext());
                break;
        }
    }

    /**
     * Called before the work of every state except CHARGE, and from onDestroy.
     */
    private void stopUpdate() {
        firmwareUpdateManager.cancelUpdate();
        reconnectManager.cancelReconnect();
    }

    @Override
    public final void onUpdateStarted() {
        // Resetting to true at each start keeps a failure flag from an earlier attempt from
        // reaching the reconnect step.
        updateDone.set(true);
    }

    @Override
    public final void onProgress(final int progress, final int total) {
        // Only firmware at or below firmwareVersion1_0_99 is tracked here. Newer firmware reports
        // progress through SendingFWUSegmentEvent instead.
        if(WatchManager.getFirmwareVersion() <= WatchManager.firmwareVersion1_0_99) {
            progressCount++;
            // Example: with lastProgress 40 and total 200, a call with progress 200 counts as a
            // jump. It is swallowed, and progressJumped makes onStatus animate the remainder. A
            // call with progress 41 would be drawn normally.
            if (progress > lastProgress + 1 && progress == total) { // Detect if the last progress request comes before the final count
                progressJumped = true;
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progressCount);
                    progressBar.setMax(total);
                    // The percent uses integer division: 57 of 200 gives 5700 / 200 = 28.
                    progressText.setText(String.format(getString(R.string.setup_updating_transferring), progressBar.getProgress() * 100 / progressBar.getMax()));
                }
            });
            lastProgress = progressCount;
        }
    }

    @Override
    public final void onUserInfo(WebUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public final void onReconnected() {
        Log.info(THIS_CLASS, "Watch reconnected with success!");
    }

    /**
     * Shows a dialog that cannot be cancelled. Its only button retries the reconnect with the same
     * user name and updateDone flag. The dialog is skipped when the activity is finishing.
     */
    @Override
    public final void onConnectFailed() {
        final String title = getString(R.string.setup_error_failed_to_reconnect_title);
        final String message = getString(R.string.setup_error_failed_to_reconnect_message);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                reconnectManager.reconnect(userName, updateDone, MIGUpdateActivity.this);
            }
        };

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MIGUpdateActivity.this);
                builder.setTitle(title).setMessage(message);
                builder.setPositiveButton(getResources().getString(android.R.string.ok), listener);
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Reports the failed transfer and shows the install error. failureCount picks the variant for
     * repeated failures.
     */
    @Override
    public final void onUpdateFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tracking.trackEventProperty("NUXTransferDone", "success", "no");
                if (failureCount > 0) {
                    errorLayout.showError(SetupErrorLayout.ErrorType.FIRMWARE_INSTALL_MULTIPLE_FAILED);
                } else {
                    errorLayout.showError(SetupErrorLayout.ErrorType.FIRMWARE_INSTALL_FAILED);
                }
            }
        });
    }

    /**
     * With the network up, the failure is shown as a server-down error. Without network, a dialog
     * offers to retry, which re-enters FIRMWARE_INSTALL, while cancel only closes the dialog and
     * leaves the current screen.
     */
    @Override
    public final void onComplete() {
        if(NetworkUtil.isNetworkConnected()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SetupErrorLayout errorLayout = (SetupErrorLayout) findViewById(R.id.setup_error_custom_layout);
                    // findViewById returns null when the layout has no such view, in which case
                    // nothing is shown.
                    if (errorLayout != null) {
                        errorLayout.showError(SetupErrorLayout.ErrorType.SERVER_DOWN);
                    }
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MIGUpdateActivity.this);
                    builder.setTitle(MIGUpdateActivity.this.getResources().getString(R.string.setup_http_error_title)).setMessage(MIGUpdateActivity.this.getResources().getString(R.string.setup_http_error_message));
                    builder.setPositiveButton(MIGUpdateActivity.this.getResources().getString(R.string.setup_http_error_retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            changeState(State.FIRMWARE_INSTALL);
                        }
                    });
                    builder.setNegativeButton(MIGUpdateActivity.this.getResources().getString(R.string.setup_http_error_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Maps the manager's final status. SUCCESS leads to RECONNECT, either directly or after
     * animating the bar to full when the last progress step was swallowed. NOT_NEEDED asks the
     * user to confirm, then goes to DONE. Any other status shows an install error.
     */
    @Override
    public final void onStatus(final FirmwareUpdateManager.ResponseStatus status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == FirmwareUpdateManager.ResponseStatus.SUCCESS) {
                    Log.info(THIS_CLASS, "onComplete, connectionState:" + deviceManager.getDeviceName());

                    if (progressJumped) {
                        // Example: with the bar at 150 of 200, progress becomes 151 and time =
                        // (int)(30 * 49 / 200) = (int)7.35 = 7 seconds to sweep to 200.
                        int progress = progressBar.getProgress() + 1;
                        int max = progressBar.getMax();
                        int time = (int) (30 * ((double)(max - progress) / max));
                        if (time >= 0) {
                            final ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", new int[] {progress, max});
                            animator.setDuration(TimeUnit.SECONDS.toMillis(time));
                            animator.setInterpolator(new LinearInterpolator());
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    progressText.setText(String.format(getString(R.string.setup_updating_transferring), progressBar.getProgress() * 100 / progressBar.getMax()));
                                }
                            });
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // RECONNECT starts only when the sweep ends, so the bar
                                    // visibly reaches its maximum before the restart screen
                                    // replaces it.
                                    changeState(State.RECONNECT);
                                }
                            });
                            // This already runs on the UI thread; the extra post only defers the
                            // start to the next message.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animator.start();
                                }
                            });
                        }
                    } else {
                        changeState(State.RECONNECT);
                    }
                } else if (status == FirmwareUpdateManager.ResponseStatus.NOT_NEEDED) {
                    final String title = getString(R.string.firmware_status);
                    final String message = getString(R.string.no_firmware_update_needed);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Choosing OK skips the transfer entirely, and DONE then starts the
                            // sync service.
                            changeState(State.DONE);
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(MIGUpdateActivity.this);
                    builder.setTitle(title).setMessage(message);
                    builder.setPositiveButton(getResources().getString(android.R.string.ok), listener);
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    if (status == FirmwareUpdateManager.ResponseStatus.DISCONNECTED
                            || deviceManager.getConnectionState() != IGattClient.STATE_DISCONNECTED) {
                        SetupErrorLayout errorLayout = (SetupErrorLayout) findViewById(R.id.setup_error_custom_layout);
                        if (errorLayout != null) {
                            if (failureCount > 0) {
                                errorLayout.showError(SetupErrorLayout.ErrorType.FIRMWARE_INSTALL_MULTIPLE_FAILED);
                            } else {
                                errorLayout.showError(SetupErrorLayout.ErrorType.FIRMWARE_INSTALL_FAILED);
                            }
                        }
                    } else {
                        SetupErrorLayout errorLayout = (SetupErrorLayout) findViewById(R.id.setup_error_custom_layout);
                        if (errorLayout != null) {
                            if (failureCount > 0) {
                                errorLayout.showError(SetupErrorLayout.ErrorType.FIRMWARE_INSTALL_MULTIPLE_FAILED);
                            } else {
                                errorLayout.showError(SetupErrorLayout.ErrorType.FIRMWARE_INSTALL_FAILED);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onSerialNumber(SerialNumberResponseData serialNum) {
        serialNumber = serialNum.getSerialNumber();
        serialNumberText = String.valueOf(serialNum.getSerialCharacter());
    }

    /**
     * The name stored here is what RECONNECT and the retry dialog pass to reconnect. Until this
     * runs, userName is null.
     */
    @Override
    public final void onError(String userName) {
        this.userName = userName;
    }

    /**
     * setFlags replaces rather than adds, so the intent carries only NEW_TASK and CLEAR_TASK. The
     * existing task is cleared, and MainActivity opens with DISPLAY_HELP set.
     */
    public void onLearnMoreAboutPeak(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("DISPLAY_HELP", true);
        startActivity(intent);
        finish();
    }

    /**
     * Only acts in two states. In CHARGE it reruns the charging check, and in DONE it opens
     * MainActivity in a fresh task. Any other state ignores the press.
     */
    public void onNext(View view) {
        if(state == State.CHARGE) {
            checkCharging();
        } else if(state == State.DONE) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows the battery level from BGRequestManager in a dialog that a tap outside dismisses.
     */
    public void onGetBatteryLevel(View view) {
        final int batteryLevel = BGRequestManager.getBatteryLevel();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.battery_level)).setMessage(getString(R.string.battery_level_value, String.valueOf(batteryLevel)));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void onGetSerialNumber(View view) {
        String serialNum = BGRequestManager.getSerialNumber();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null serial number is reported in an error dialog instead.
        if (serialNum == null) {
            builder.setTitle(getString(R.string.error)).setMessage(getString(R.string.serial_number_error));
        } else {
            builder.setTitle(getString(R.string.device_activity_serial_number)).setMessage(getString(R.string.serial_number_value, serialNum));
        }

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Does nothing unless the GATT client is in STATE_CONNECTION_ENABLED, so from CHARGE the user
     * must press next to try again. The charging query runs on the executor. Back on the UI thread
     * the install starts whatever the result, with a not-charging dialog placed on top when
     * needed.
     */
    private void checkCharging() {
        if(gattClient.getState() == IGattClient.STATE_CONNECTION_ENABLED) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean charging = WatchManager.isCharging();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeState(State.FIRMWARE_INSTALL);
                            // isDestroyed keeps the dialog from being shown on an activity
                            // destroyed while the query ran.
                            if (!charging && !isDestroyed()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MIGUpdateActivity.this);
                                builder.setView(getLayoutInflater().inflate(R.layout.not_charging_layout, null));

                                // Kept in the field so closeDialog can dismiss it later.
                                dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        }
                    });
                }
            });
        }
    }

    public void closeDialog(View view) {
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    public void tryAgain(View view) {
        // The error type comes from the clicked view's tag. Only four types are handled, and any
        // other type just hides the error panel.
        SetupErrorLayout.ErrorType errorType = (SetupErrorLayout.ErrorType) view.getTag();
        errorLayout.setVisibility(View.GONE);
        switch (errorType) {
            case WATCH_NOT_CHARGER:
                checkCharging();
                break;
            case WATCH_NOT_CONNECTED:
                changeState(State.FIRMWARE_INSTALL);
                break;
            case FIRMWARE_INSTALL_FAILED:
                changeState(State.FIRMWARE_INSTALL);
                // Counted after the restart, so the next failure shows the message for repeated
                // failures.
                failureCount++;
                break;
            case SERVER_DOWN:
                changeState(State.FIRMWARE_INSTALL);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        //Ignore back press
    }

    /**
     * Builds ten slides: the keep-close slide, eight tutorial slides for indexes 1 to 8 looked up
     * by resource name, and the keep-close slide again. For example, index 3 resolves the drawable
     * device_scan_tutorial_03 and the strings firmware_update_slide_show_03_title and
     * firmware_update_slide_show_03_sub_title.
     */
    private void buildSlides() {
        // Make sure we start fresh
        slides.clear();
        slides.add(FrmUpdateSlideShowFragment.newInstance(getString(R.string.firmware_update_slide_show_00_title), getString(R.string.firmware_update_slide_show_00_sub_title),
                R.drawable.keep_close, true, true));

        for (int index = 1; index <= 8; index++) {
            String slideTitle = String.format(Locale.ENGLISH, "firmware_update_slide_show_%2d_title", index);

            // Get the drawable resource id by the file name
            int resourceId = getResources().getIdentifier(String.format(Locale.ENGLISH, "device_scan_tutorial_%02d", index),
                    "drawable", getApplicationContext().getPackageName());

            // getIdentifier returns 0 for a missing name. A missing drawable stops the build here,
            // while a missing string name makes getString throw Resources.NotFoundException.
            if (resourceId == 0) {
                throw new IllegalStateException("Missing drawable with id: " + String.format(Locale.ENGLISH, "device_scan_tutorial_%02d", index));
            }

            slides.add(FrmUpdateSlideShowFragment.newInstance(getString(getResources().getIdentifier(String.format(Locale.ENGLISH, "firmware_update_slide_show_%02d_title", index),
                    "string", getApplicationContext().getPackageName())), getString(getResources()
                    .getIdentifier(String.format(Locale.ENGLISH, "firmware_update_slide_show_%02d_sub_title", index), "string", getApplicationContext().getPackageName())),
                    resourceId, false, false));
        }

        slides.add(FrmUpdateSlideShowFragment.newInstance(getString(R.string.firmware_update_slide_show_00_title), getString(R.string.firmware_update_slide_show_00_sub_title),
                R.drawable.keep_close, true, true));

        // A new adapter is made on every build, over the same list the activity just cleared and
        // refilled.
        slideShowAdapter = new SlideShowAdapter(getSupportFragmentManager(), slides);
        viewPager.setAdapter(slideShowAdapter);
        viewPager.setScrollDurationFactor(5);
        progressBar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        headerText.setVisibility(View.GONE);
        subHeaderText.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        keepCloseText.setVisibility(View.GONE);
        learnMoreButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        // Resets to the first slide before the timer restarts.
        viewPager.setCurrentItem(0);
        scheduleSlideAdvance();
    }

    private void scheduleSlideAdvance() {
        // Advancing stops at the last slide. Any pending advance is removed first, so rebuilding
        // the slides keeps a single chain of advances.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index = viewPager.getCurrentItem();
                // Example: with ten slides at 7 seconds each, the chain reaches index 9, which
                // equals size - 1, after 63 seconds and stops there.
                if (index < slides.size()-1) {
                    viewPager.setCurrentItem(++index);
                    scheduleSlideAdvance();
                }
            }
        }, AUTO_SLIDE_TIME);
    }

    /**
     * Serves fragments by position from the list it is given. That list is the activity's own, so
     * the clear and refill in buildSlides change what it returns.
     */
    private class SlideShowAdapter extends FragmentPagerAdapter {
        private List<Fragment> slides;

        public SlideShowAdapter(FragmentManager fm, List<Fragment> slides) {
            super(fm);
            this.slides = slides;
        }

        @Override
        public Fragment getItem(int position) {
            return slides.get(position);
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }

    /**
     * Clears the WatchManager flag first, so onResume will not enter DONE again, then switches to
     * DONE, which starts the sync service.
     */
    private void finishUpdate(){
        Log.info(THIS_CLASS, "finishUpdate");
        WatchManager.firmwareUpdateComplete = false;
        changeState(MIGUpdateActivity.State.DONE);
    }

    @Subscribe
    public void onActivityFoundEvent(final SendingFWUSegmentEvent event) {
        // Newer firmware reports a percent directly. The bar max is fixed at 100 and the percent
        // is truncated to an int, so 42.9 shows as 42.
        if(WatchManager.getFirmwareVersion() > WatchManager.firmwareVersion1_0_99) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBar.setProgress((int) event.percentage);
                    progressBar.setMax(100);
                    progressText.setText(String.format(getString(R.string.setup_updating_transferring), progressBar.getProgress() * 100 / progressBar.getMax()));
                }
            });
        }
    }

    /**
     * When the upload finishes, the rest of the bar is animated over up to 30 seconds, in
     * proportion to what is left, and then the screen enters RECONNECT. Example: a bar at 0 of 100
     * gives progress 1 and time = (int)(30 * 99 / 100) = 29 seconds.
     */
    @Subscribe
    public void FWUploadCompleteEvent(final FWUploadCompleteEvent event) {
        Log.info(THIS_CLASS, "FWUploadCompleteEvent - MIGUpdateActivity: " + event);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.info(THIS_CLASS, "finishUpdate update state on UI thread");
                int progress = progressBar.getProgress() + 1;
                int max = progressBar.getMax();
                int time = (int) (30 * ((double)(max - progress) / max));
                if (time >= 0) {
                    final ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", new int[] {
                            progress, max
                    });
                    animator.setDuration(TimeUnit.SECONDS.toMillis(time));
                    animator.setInterpolator(new LinearInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            progressText.setText(String.format(getString(R.string.setup_updating_transferring), progressBar.getProgress() * 100 / progressBar.getMax()));
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            changeState(MIGUpdateActivity.State.RECONNECT);
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animator.start();
                        }
                    });

                } else {
                    // Without an animation RECONNECT is entered right away.
                    changeState(MIGUpdateActivity.State.RECONNECT);
                }
            }
        });

        Log.info(THIS_CLASS, "FWUploadCompleteEvent - Completed ");
    }

    @Subscribe
    public void onFWUCompleteEvent(final FWUCompleteEvent event) {
        Log.info(THIS_CLASS, "FWUCompleteEvent - MIGUpdateActivity: " + event);
        // The firmware version is reread on the posting thread before the screen switches to DONE
        // on the UI thread.
        WatchManager.readFirmwareVersion();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishUpdate();
            }
        });
        Log.info(THIS_CLASS, "FWUCompleteEvent - Completed ");
    }
}
