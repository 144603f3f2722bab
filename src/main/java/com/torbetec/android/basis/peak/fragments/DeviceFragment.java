/*
 * Runs the watch status screen, showing the Bluetooth pairing, connection state, battery, clock
 * format, last sync, and sync and firmware progress. onStart binds SyncService and onStop unbinds
 * it. onResume registers with the Otto bus, the BLE connection and message listeners, and the sync
 * listener, and onPause removes each of them. Callbacks from BLE, the bus and the sync service all
 * go through runOnUiThread and check isAdded before touching views. Those views are found in
 * onCreateView, which runs before onResume reads them. updateButtons and updateControls decide
 * which controls are enabled, based on whether the watch is connected and whether the sync service
 * is busy.
 */
package com.torbetec.android.basis.peak.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetec.android.basis.peak.BasisApplication;
import com.torbetec.android.basis.peak.FirmwareUpdateManager;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.ISyncService;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.SyncResult;
import com.torbetec.android.basis.peak.SyncResultList;
import com.torbetec.android.basis.peak.SyncService;
import com.torbetec.android.basis.peak.activity.MIGScanActivity;
import com.torbetec.android.basis.peak.manager.WatchManager;
import com.torbetec.android.basis.peak.service.TimeSyncService;
import com.torbetec.android.basis.peak.service.UserService;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.NetworkUtil;
import com.torbetec.android.basis.peak.util.Tracking;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.basis.peak.wrappers.BluetoothManagerWrapper;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.data.BatteryResponseData;
import com.torbetec.android.ble.data.ClockDisplayResponseData;
import com.torbetec.android.ble.events.FWUCompleteEvent;
import com.torbetec.android.ble.events.FWUploadCompleteEvent;
import com.torbetec.android.ble.events.SendingFWUSegmentEvent;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the behavior of the device screen.
 */
public class DeviceFragment extends BasisFragment {
    // group of buttons for setting 12hr/24hr and MMM dd/dd MMM formats
    RadioGroup timeFormatGroup;

    RadioGroup dateFormatGroup;

    RadioButton ddMmmRadio;

    RadioButton radioMmmDdButton;

    RadioButton radio24HrButton;

    RadioButton radio12HrButton;

    /**
     * Created once, in onResume, the first time no watch is connected. After that,
     * showDialogIfNeeded shows it again, and onPause dismisses it.
     */
    Dialog noDeviceDialog;

    /**
     * Shown by onComplete while a connection attempt runs. It is dismissed by the timeout
     * runnable, or by updateControls once the controls become enabled.
     */
    private ProgressDialog progressDialog;

    @Inject
    Handler handler;

    /**
     * Holds the one pending connection timeout. onComplete cancels the old one before posting a
     * new one, and the runnable clears this field when it runs.
     */
    private Runnable timeoutRunnable;


    private Button setClockButton;

    private Button syncButton;

    private Button firmwareButton;

    private Button setupButton;

    private TextView serialNumberView;

    TextView batteryLevelView;

    private TextView firmwareVersionView;

    @Inject
    UserService userService;
    private WebUserInfo userInfo;

    private TextView bluetoothStatusView;

    TextView connectionStatusView;

    private TextView lastSyncView;

    private TextView syncStatusView;

    TextView dateFormatDashView;

    TextView timeFormatDashView;

    private TextView firmwareStatusView;

    @Inject
    ExecutorService executorService;

    @Inject
    BluetoothManagerWrapper bluetoothManager;

    @Inject
    WatchManager watchManager;

    @Inject
    Bus bus;

    private ServiceConnection serviceConnection;
    private ISyncService syncService;
    private boolean serviceBound;
    private SyncServiceListener syncListener;
    /**
     * Written by the background task in onResume and read when the sync button is tapped for
     * tracking. It stays 0 until that task has finished once.
     */
    private long minutesSinceSync;
    private BGDeviceManager bgDeviceManager;
    /**
     * Requests to the watch go through this instance. The replies come back through the static
     * listener that onResume registers.
     */
    BGRequestManager bgRequestManager;
    private View.OnClickListener setupClickListener;

    /**
     * The ServiceConnection is built once here, so that bindService in onStart and unbindService
     * in onStop get the same object; unbinding needs the connection that was bound.
     */
    public DeviceFragment() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, IBinder binder) {
                // The cast only works because SyncService returns its LocalBinder, which is an
                // in-process binder.
                SyncService.LocalBinder localBinder = (SyncService.LocalBinder) binder;
                syncService = localBinder.getService();
                // syncListener is created in onCreate, which runs before onStart binds the
                // service, so it is already set here.
                syncService.addListener(syncListener);
                serviceBound = true;
                // Nothing is starting and nothing is forced, so the buttons reflect the real
                // connection and sync state as soon as the service becomes available.
                updateButtons(false, false);
                updateLastSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Clearing these makes updateButtons, updateLastSync and updateControls fall back
                // to their no-service branches.
                serviceBound = false;
                syncService = null;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        bgDeviceManager = new BGDeviceManager();
        bgRequestManager = new BGRequestManager();
        syncListener = new SyncServiceListener();
        ((BasisApplication) getActivity().getApplication()).getObjectGraph().inject(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity().getApplicationContext(), SyncService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart always binds, so the binding is undone here even when the stop happens before
        // onServiceConnected.
        getActivity().unbindService(serviceConnection);
        serviceBound = false;
    }

    /**
     * Handles only battery and clock display replies. Replies marked invalid and any other kind of
     * data are ignored.
     */
    private BGMessageListener messageListener = new BGMessageListener() {
        @Override
        public final void onResult(int id, BGResult result, final BGData data) {
            final Activity activity = getActivity();
            if (activity != null) {
                if (data instanceof BatteryResponseData) {
                    if (data.isValid()) {
                        // The level is read on the callback thread and kept in a final local so
                        // the UI runnable can use it.
                        final int level = ((BatteryResponseData) data).getLevel();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    // For example, a level of 80 is placed into the
                                    // battery_level_state format string.
                                    String batteryLevel = String.format(getResources().getString(R.string.battery_level_state),
                                            level);
                                    batteryLevelView.setText(batteryLevel);
                                }
                            }
                        });
                    }
                } else if (data instanceof ClockDisplayResponseData) {
                    final ClockDisplayResponseData clockData = (ClockDisplayResponseData) data;
                    if (data.isValid()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (isAdded()) {
                                    radio12HrButton.setChecked(clockData.getFlagZero()); //flagzero = true signifies 12hr
                                    radio24HrButton.setChecked(!clockData.getFlagZero()); //flagzero = false signifies 24hr
                                    radioMmmDdButton.setChecked(clockData.getFlagOne()); //flagOne = true signifies MMMdd
                                    ddMmmRadio.setChecked(!clockData.getFlagOne()); //flagOne = false signifies ddMMM
                                    // Shows the radio groups and hides the dash placeholders, the
                                    // opposite of what updateControls does when the controls are
                                    // disabled.
                                    dateFormatGroup.setVisibility(View.VISIBLE);
                                    dateFormatDashView.setVisibility(View.GONE);
                                    timeFormatGroup.setVisibility(View.VISIBLE);
                                    timeFormatDashView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * On the enabled state, this asks the watch for its firmware version and serial number before
     * it updates the UI.
     */
    private IGattClient.ConnectionStateListener connectionListener = new IGattClient.ConnectionStateListener() {

        @Override
        public final void onConnectionStateChanged(final int state) {
            // 7 is the connected state
            if (state == IGattClient.STATE_CONNECTION_ENABLED) {
                bgRequestManager.getFirmwareVersionCode();
                bgRequestManager.getSerialNumberCode();
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // connectionStatusView is null until onCreateView has run, and a state
                        // change can arrive before then.
                        if (isAdded() && connectionStatusView != null) {
                            connectionStatusView.setText(connectionStateText(state));
                            updateControls(state == IGattClient.STATE_CONNECTION_ENABLED);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Every registration made here has a matching removal in onPause.
        bus.register(this);
        BGDeviceManager.addConnectionStateListener(connectionListener);
        BGRequestManager.addMessageListener(messageListener);
        // On the first resume the service is usually not bound yet, and onServiceConnected adds
        // the listener instead. This covers later resumes, after onPause has removed it.
        if (serviceBound && syncService != null) {
            syncService.addListener(syncListener);
        }

        // getUserInfo returns a future, and get() blocks, so the work runs on the executor instead
        // of the main thread.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    userInfo = userService.getUserInfo().get();
                    JSONObject mixPanelProps = new JSONObject();
                    mixPanelProps.put("Screen", "Device");
                    long lastSync = userInfo.last_synced;
                    Date now = new Date();
                    long nowInSeconds = (now.getTime() / 1000);
                    // last_synced is treated as epoch seconds. If now is 1,000,000 and last_synced
                    // is 996,400, the gap is 3,600 seconds, giving 60 minutes. Integer division
                    // rounds down, so a gap of 119 seconds gives 1.
                    minutesSinceSync = (nowInSeconds - lastSync) / 60; //in minutes
                    mixPanelProps.put("MinutesSinceLastSync", minutesSinceSync);
                    Global.INSTANCE.mixPanel.track("ViewScreen", mixPanelProps);
                } catch (InterruptedException e) {
                    Log.error("DeviceFragment", "InterruptedException " + e.getMessage());
                } catch (ExecutionException e) {
                    Log.error("DeviceFragment", "ExecutionException " + e.getMessage());
                } catch (JSONException e) {
                    Log.error("DeviceFragment", "JSONException: " + e.getMessage());
                }
            }
        });
        // The replies to these two requests arrive later in messageListener, which updates the
        // clock format and battery views.
        if (BGDeviceManager.isConnected()) {
            bgRequestManager.getClockDisplayCode();
            bgRequestManager.getBatteryInfoCode();
        }
        String bluetoothAddress;
        if (BGDeviceManager.isBonded()) {
            bluetoothAddress = Global.INSTANCE.persistent.getPairedDeviceAddress();
            Log.info("DeviceFragment", "The phone is paired with watch Bluetooth address " + bluetoothAddress);
            bluetoothStatusView.setText(getResources().getString(R.string.device_activity_paired));
        } else {
            bluetoothStatusView.setText(getResources().getString(R.string.device_activity_no_stored_device));
        }

        // connectionListener only reports changes, so the current state is shown here when the
        // screen resumes.
        connectionStatusView.setText(connectionStateText(BGDeviceManager.getConnectionState()));

        updateLastSync();
        updateButtons(false, false);
        updateControls(BGDeviceManager.isConnected());
        //show the dialog if there is no watch connected when reaching device fragment
        if (!BGDeviceManager.isConnected() && isAdded() && !(progressDialog != null && progressDialog.isShowing())) {
            //reuse the existing dialog if there is one, otherwise create it
            if (!showDialogIfNeeded(noDeviceDialog)) {
                // The dialog has no title and uses its own layout. Its two buttons are wired up
                // below.
                noDeviceDialog = new Dialog(getActivity());
                noDeviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                noDeviceDialog.setContentView(R.layout.dialog_no_device_connected);
                Button scanPeakButton = (Button) noDeviceDialog.findViewById(R.id.scan_for_peak_button);
                scanPeakButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noDeviceDialog.dismiss();
                        BluetoothAdapter adapter = bluetoothManager.getBluetoothAdapter();
                        // If Bluetooth is off, the user is asked to turn it on, and request code 1
                        // is matched in onActivityResult. A null adapter also skips the request
                        // and goes straight to onComplete.
                        if (adapter != null && !adapter.isEnabled()) {
                            Intent serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(serverIntent, 1);
                        } else {
                            onComplete();
                        }
                        Tracking.trackEvent("ManualConnectRequest");
                    }
                });
                Button setupNewPeakButton = (Button) noDeviceDialog.findViewById(R.id.set_up_new_peak_button);
                // setupClickListener is set in onCreateView, which has already run by the time
                // onResume is called.
                setupNewPeakButton.setOnClickListener(setupClickListener);
                noDeviceDialog.show();
            }
        }
        // Each value only replaces the text when it is not null, so the layout's default text
        // stays until there is a value.
        if (WatchManager.getWatchName() != null) {
            serialNumberView.setText(WatchManager.getWatchName());
        }
        if (WatchManager.getFirmwareVersionString() != null) {
            firmwareVersionView.setText(WatchManager.getFirmwareVersionString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister from the event bus and the BLE listeners.
        bus.unregister(this);
        BGDeviceManager.removeConnectionStateListener(connectionListener);
        BGRequestManager.removeMessageListener(messageListener);
        if (serviceBound && syncService != null) {
            syncService.removeListener(syncListener);
        }
        // Dismissing the dialog here lets showDialogIfNeeded show it again on the next resume.
        if (noDeviceDialog != null && noDeviceDialog.isShowing()) {
            noDeviceDialog.dismiss();
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_fragment, container, false);

        bluetoothStatusView = (TextView) view.findViewById(R.id.bluetooth_status);
        connectionStatusView = (TextView) view.findViewById(R.id.connection_status);
        serialNumberView = (TextView) view.findViewById(R.id.serial_number);
        batteryLevelView = (TextView) view.findViewById(R.id.battery_level_status);


        //time and date format radio buttons
        radio12HrButton = (RadioButton) view.findViewById(R.id.radio_btn_12_hr);
        radioMmmDdButton = (RadioButton) view.findViewById(R.id.radio_btn_MMM_dd);
        radio24HrButton = (RadioButton) view.findViewById(R.id.radio_btn_24_hr);
        ddMmmRadio = (RadioButton) view.findViewById(R.id.radio_btn_dd_MMM);

        dateFormatGroup = (RadioGroup) view.findViewById(R.id.date_format_group);
        dateFormatDashView = (TextView) view.findViewById(R.id.date_format_dash);

        timeFormatGroup = (RadioGroup) view.findViewById(R.id.time_format_group);
        timeFormatDashView = (TextView) view.findViewById(R.id.time_format_dash);

        // Both checked states are read after the click, so a single request sends the whole
        // setting. For example, tapping 24Hr while MMM dd is checked sends (false, true). The view
        // id only decides the tracking event and its value.
        View.OnClickListener timeFormatListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean is12HourClock = radio12HrButton.isChecked();
                boolean isMonthFirst = radioMmmDdButton.isChecked();
                bgRequestManager.setTimeDateDisplay(is12HourClock, isMonthFirst);
                try {
                    JSONObject mixPanelProps = new JSONObject();
                    // If the id matches none of the four buttons, empty strings are tracked. Only
                    // those four buttons use this listener.
                    String mixPanelMessage = "";
                    String mixPanelValue = "";
                    if (view.getId() == R.id.radio_btn_12_hr) {
                        mixPanelMessage = "AdjustTimeFormat";
                        mixPanelValue = "12Hr";
                    } else if (view.getId() == R.id.radio_btn_24_hr) {
                        mixPanelMessage = "AdjustTimeFormat";
                        mixPanelValue = "24Hr";
                    } else if (view.getId() == R.id.radio_btn_MMM_dd) {
                        mixPanelMessage = "AdjustDateFormat";
                        mixPanelValue = "MMMdd";
                    } else if (view.getId() == R.id.radio_btn_dd_MMM) {
                        mixPanelMessage = "AdjustDateFormat";
                        mixPanelValue = "ddMMM";
                    }
                    mixPanelProps.put("Value", mixPanelValue);
                    Global.INSTANCE.mixPanel.track(mixPanelMessage, mixPanelProps);
                } catch (JSONException e) {
                    Log.error("DeviceFragment", "JSONException: " + e.getMessage());
                }
            }
        };
        radio12HrButton.setOnClickListener(timeFormatListener);
        radioMmmDdButton.setOnClickListener(timeFormatListener);
        radio24HrButton.setOnClickListener(timeFormatListener);
        ddMmmRadio.setOnClickListener(timeFormatListener);

        // The button starts disabled. updateControls and updateButtons enable it once a watch is
        // connected.
        syncButton = (Button) view.findViewById(R.id.dud_button);

        syncButton.setEnabled(false);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracking.trackEvent("ActionManualSyncPressed");
                Tracking.trackEventProperties("ManualSyncRequest", "Source", "AppDeviceScreen", "MinutesSinceLastSync", String.valueOf(minutesSinceSync));
                watchManager.startSync();
                Tracking.trackEventProperty("SynStart", "StartMethod", "auto");

                // Asks the watch for its recorded-data upload interval, using the interval stored
                // in persistent settings.
                bgRequestManager.getRecordedDataUploadIntervalCode(Global.INSTANCE.persistent.getUploadInterval());
            }
        });

        firmwareVersionView = (TextView) view.findViewById(R.id.firmware_version);
        // The hidden tap handler is only attached in debug mode.
        if (Global.INSTANCE.persistent.isDebugMode()) {
            firmwareVersionView.setOnClickListener(new View.OnClickListener() {
                private int count = 0;

                @Override
                public void onClick(View v) {
                    count += 1;
                    // A toast appears on every fifth tap, at taps 5, 10, 15 and so on. count is
                    // never reset.
                    if (count % 5 == 0) {
                        Toast.makeText(getActivity(), "Cached firmware: Watch language:" + WatchManager.getAttemptCount() + "\nApp language:" + Global.INSTANCE.persistent.getLastAppLanguage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        firmwareStatusView = (TextView) view.findViewById(R.id.firmware_status);
        firmwareStatusView.setSelected(true);
        // Disabled until connected, just like the sync and set clock buttons.
        firmwareButton = (Button) view.findViewById(R.id.fw_button);
        firmwareButton.setEnabled(false);
        firmwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchManager.startFirmwareUpdate();
                Tracking.trackEventProperty("ManualFirmwareRequest", "Source", "AppDeviceScreen");
            }
        });

        setClockButton = (Button) view.findViewById(R.id.set_clock_button);
        setClockButton.setEnabled(false);
        setClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject mixPanelProps = new JSONObject();
                    mixPanelProps.put("Action", "SetClock");
                    Global.INSTANCE.mixPanel.track("ManualReconnectAction", mixPanelProps);
                } catch (JSONException e) {
                    Log.error("DeviceFragment", "JSONException: " + e.getMessage());
                }
                // Passes the application context, not the activity, to start setting the watch's
                // time.
                TimeSyncService.startSetDeviceTime(getActivity().getApplicationContext());
            }
        });

        // This listener is shared by the setup button and the no-device dialog's "set up new"
        // button.
        setupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    JSONObject mixPanelProps = new JSONObject();
                    mixPanelProps.put("Source", "AppDeviceScreen");
                    Global.INSTANCE.mixPanel.track("ManualSetupRequest", mixPanelProps);
                    JSONObject mixPanelProps2 = new JSONObject();
                    mixPanelProps2.put("Action", "SetupNewPeak");
                    Global.INSTANCE.mixPanel.track("ManualReconnectAction", mixPanelProps2);
                } catch (JSONException e) {
                    Log.error("DeviceFragment", "JSONException: " + e.getMessage());
                }
                // The activity is captured when the button is clicked, so the dialog callback can
                // use it.
                final Activity activity = getActivity();
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // OK resets the pairing and stored settings, stops the service, makes the
                        // BLE layer forget the device, deletes the old pulse and firmware files,
                        // and opens MIGScanActivity with CLEAR_TOP. The other button opens the
                        // system Bluetooth settings.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Global.INSTANCE.persistent.setNeedsSetup(true);
                            Global.INSTANCE.persistent.setPairedDeviceAddress("");
                            Global.INSTANCE.persistent.setWatchName("");
                            Global.INSTANCE.stopServiceWithoutNotification(activity);
                            Global.INSTANCE.persistent.clearSyncData();
                            Global.INSTANCE.persistent.clearWatchSettings();
                            Global.INSTANCE.persistent.setLastSyncTime(0L);
                            // This Global is the one in the BLE gatt package, not the app's own
                            // Global used above.
                            com.torbetec.android.ble.gatt.Global.INSTANCE.gatt.forgetDevice();
                            WatchManager.resetWatchState();
                            File filesDir = activity.getFilesDir();
                            File oldPulseFile = new File(filesDir, "pulsedata.dat");
                            oldPulseFile.delete();
                            File oldFWUFile = NetworkUtil.getFirmwareUpdateFile();
                            oldFWUFile.delete();
                            Intent i = new Intent(activity, MIGScanActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(i);
                            Global.INSTANCE.mixPanel.track("ActionSetupNewPeakPressed", null);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                            activity.startActivity(intent);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setTitle(getString(R.string.setup_unpair_dialog_title))
                        .setMessage(getString(R.string.unpair_peak_message))
                        .setPositiveButton(getString(android.R.string.ok), listener)
                        .setNegativeButton(getString(R.string.setup_go_to_bluetooth_settings), listener);
                AlertDialog alert = builder.create();
                // A touch outside the dialog does not close it, so the user has to choose one of
                // the buttons.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        };

        setupButton = (Button) view.findViewById(R.id.setup_button);
        setupButton.setOnClickListener(setupClickListener);

        lastSyncView = (TextView) view.findViewById(R.id.last_sync);
        syncStatusView = (TextView) view.findViewById(R.id.sync_status);
        syncStatusView.setSelected(true);

        // INVISIBLE hides the test button but keeps its space in the layout.
        View testFwu = view.findViewById(R.id.test_notifications_button);
        if (!Global.INSTANCE.persistent.isDebugMode()) {
            testFwu.setVisibility(View.INVISIBLE);
        } else {
            testFwu.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Returns true whenever the fragment is added and the dialog exists, whether it was just shown
     * or was already showing. Returns false when the dialog is null or the fragment is detached,
     * which tells the caller to build a new one.
     */
    private boolean showDialogIfNeeded(Dialog dialog) {
        if (isAdded() && dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
            return true;
        }
        return false;
    }


    /**
     * Runs once Bluetooth is on, either straight from the scan button or from onActivityResult.
     * The connection attempt is made even when the fragment is detached and no progress dialog can
     * be shown.
     */
    final void onComplete() {
        if (isAdded() && !showDialogIfNeeded(progressDialog)) {
            int theme = R.style.Theme_Basis_Dialog_Alert_Native;
            progressDialog = new ProgressDialog(getActivity(), theme);
            progressDialog.setMessage(getResources().getString(R.string.connecting_to_peak));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        // Attempt to connect
        if (WatchManager.connectToStoredWatch(20)) {
            // Post a delayed message
            if (timeoutRunnable != null) {
                // Removing the earlier runnable keeps only one timeout pending when onComplete
                // runs more than once.
                handler.removeCallbacks(timeoutRunnable);
            }
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // runs if it hasn't been canceled since the timer has gone off
                    if (isAdded() && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // If the progressDialog is showing and a connection has not been made, the pairing failed.
                        if (!BGDeviceManager.isConnected()) {
                            Toast toast = Toast.makeText(getActivity(), R.string.could_not_connect, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }

                    timeoutRunnable = null;
                }
            };
            // 20 seconds becomes 20,000 ms. When it fires, the runnable shows the
            // could_not_connect toast only if the dialog is still showing and no connection has
            // been made.
            handler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(20L));
        }
    }

    /**
     * A running or syncing service overrides the enabled argument and forces the controls off. The
     * setup button depends only on syncing, not on the connection.
     */
    private void updateControls(boolean enabled) {
        // Handle syncing hiding
        boolean syncing = false;
        if (syncService != null && (syncService.isSyncing() || syncService.isRunning())) {
            syncing = true;
            enabled = false;
        }

        radio12HrButton.setEnabled(enabled);
        radioMmmDdButton.setEnabled(enabled);
        radio24HrButton.setEnabled(enabled);
        ddMmmRadio.setEnabled(enabled);


        dateFormatGroup.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        dateFormatDashView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        timeFormatGroup.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        timeFormatDashView.setVisibility(enabled ? View.GONE : View.VISIBLE);

        syncButton.setEnabled(enabled);
        setClockButton.setEnabled(enabled);
        firmwareButton.setEnabled(enabled);

        // Dismiss the dialog if this is a re-connect
        if (progressDialog != null && enabled) {
            progressDialog.dismiss();
        }

        setupButton.setEnabled(!syncing);
    }

    private void updateLastSync() {
        if (getActivity() == null) {
            //can happen when callbacks arrive after the fragment was detached from its activity
            return;
        }

        // lastSyncView is null before onCreateView. Without a bound service there are no results
        // to read, so the views are left as they are.
        if (lastSyncView != null && serviceBound && syncService != null) {
            SyncResult lastSync = null;
            SyncResultList resultList = syncService.getSyncResults();
            if (resultList != null && resultList.size() > 0) {
                lastSync = resultList.getLast();
            }

            // The text is the end time's month and day, followed by its time, both formatted by
            // DateUtil. The status view is only updated in this branch.
            if (lastSync != null && lastSync.endTime != null) {
                String lastSyncText = DateUtil.formatMonthDay(lastSync.endTime) + " " +
                        DateUtil.formatTime(lastSync.endTime);
                lastSyncView.setText(lastSyncText);
                syncStatusView.setText(lastSync.getDescription(getActivity()));
            } else {
                lastSyncView.setText(getActivity().getString(R.string.missing_data));
            }
        }
    }

    /**
     * starting=true ignores isRunning, and force=true ignores isSyncing. onResult passes starting,
     * so only syncing can disable the buttons, and onStatus passes force. When disconnected or
     * without a service, every button except setup is disabled.
     */
    private void updateButtons(boolean starting, boolean force) {
        if (BGDeviceManager.isConnected() && serviceBound && syncService != null) {
            boolean isRunning = syncService.isRunning() && !starting;
            boolean isSyncing = syncService.isSyncing() && !force;
            boolean disabled = isRunning || isSyncing;
            if (syncButton != null) {
                syncButton.setEnabled(!disabled);
            }
            if (firmwareButton != null) {
                firmwareButton.setEnabled(!disabled);
            }
            if (setupButton != null) {
                setupButton.setEnabled(!disabled);
            }
            if (setClockButton != null) {
                setClockButton.setEnabled(!disabled);
            }
        } else {
            if (syncButton != null) {
                syncButton.setEnabled(false);
            }
            if (firmwareButton != null) {
                firmwareButton.setEnabled(false);
            }
            if (setupButton != null) {
                setupButton.setEnabled(true);
            }
            if (setClockButton != null) {
                setClockButton.setEnabled(false);
            }
        }
    }

    /**
     * Returns an empty string once the fragment is detached. The states from uninitialized through
     * enable-failed all read as disconnected, and any unlisted state is shown through
     * unknown_ble_state with its number.
     */
    private String connectionStateText(int state) {
        if (getActivity() == null) {
            return "";
        }
        String status;
        switch (state) {
            case IGattClient.STATE_UNINITIALIZED:
            case IGattClient.STATE_DISCONNECTED:
            case IGattClient.STATE_DISCONNECTING:
            case IGattClient.STATE_SCANNING:
            case IGattClient.STATE_CONNECTING:
            case IGattClient.STATE_ENABLING:
            case IGattClient.STATE_ENABLE_FAILED:
                status = getActivity().getString(R.string.disconnected);
                break;
            case IGattClient.STATE_CONNECTION_ENABLED:
                status = getActivity().getString(R.string.connected);
                break;
            default:
                status = getActivity().getString(R.string.unknown_ble_state, state);
                break;
        }
        return status;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the Bluetooth enable request from the scan button. Only RESULT_OK goes
        // on to connect.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                onComplete();
            }
        }
    }

    @Subscribe
    public void onFWUTransferSegmentEvent(final SendingFWUSegmentEvent event) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        firmwareStatusView.setText(String.format(getString(R.string.percent_installed_format), event.percentage));
                    }
                }
            });
        }
    }

    @Subscribe
    public void onFWUCompleteEvent(final FWUCompleteEvent event) {
        final Activity activity = getActivity();
        // Only a successful completion shows the snackbar and refreshes the firmware version.
        if (activity != null && event.isSuccess()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.setup_updated_done, Snackbar.LENGTH_LONG).show();
                        if (!WatchManager.getFirmwareVersionString().equals("")) {
                            firmwareVersionView.setText(WatchManager.getFirmwareVersionString());
                        } else {
                            firmwareVersionView.setText(getString(R.string.missing_data));
                        }
                    }
                }
            });
        }
    }

    @Subscribe
    public void onFWUDownloadCompleteEvent(final FWUploadCompleteEvent event) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // A finished upload is always shown as 100 percent.
                        firmwareStatusView.setText(String.format(getString(R.string.percent_installed_format), 100.0));
                    }
                }
            });
        }
    }

    /**
     * Every callback that touches views moves to the UI thread first and checks isAdded on
     * DeviceFragment.this, because the listener can outlive the fragment's attachment.
     */
    private class SyncServiceListener extends ISyncService.Listener {

        @Override
        public final void onFinish() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceFragment.this.isAdded()) {
                            syncStatusView.setText(activity.getString(R.string.queued));
                            updateButtons(false, false);
                        }
                    }
                });
            }
        }

        @Override
        public final void onTransferProgress(final int transferredBytes, final int totalToTransfer) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A zero total is skipped. As an example, 512 of 2048 bytes gives 25.0
                        // percent, and anything at or above 100 shows "finishing".
                        if (DeviceFragment.this.isAdded() && totalToTransfer > 0) {
                            float percent = (float) transferredBytes / (float) totalToTransfer * 100.0f;
                            if (percent >= 100.0f) {
                                firmwareStatusView.setText(activity.getString(R.string.finishing));
                            } else {
                                firmwareStatusView.setText(String.format(activity.getString(R.string.percent_installed_format), percent));
                            }
                        }
                    }
                });

            }
        }

        @Override
        public final void onStart() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceFragment.this.isAdded()) {
                            syncStatusView.setText(activity.getString(R.string.started));
                        }
                    }
                });
            }
        }

        @Override
        public final void onProgress(final float progress) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceFragment.this.isAdded()) {
                            // progress is scaled as a fraction, so 0.42 shows as 42.0 percent and
                            // 1.0 or more shows "finishing".
                            float percent = progress * 100.0f;
                            if (percent >= 100.0f) {
                                syncStatusView.setText(activity.getString(R.string.finishing));
                            } else {
                                syncStatusView.setText(String.format(activity.getString(R.string.percent_done_format), percent));
                            }
                        }
                    }
                });
            }
        }

        @Override
        public final void onResult(SyncResult syncResult) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceFragment.this.isAdded()) {
                            updateLastSync();
                            // Passes starting=true so that a service still marked running does not
                            // keep the buttons disabled after a result.
                            updateButtons(true, false);
                        }
                    }
                });
            }
        }

        @Override
        public final void onCancel() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceFragment.this.isAdded()) {
                            syncStatusView.setText(activity.getString(R.string.queued));
                            updateButtons(false, false);
                        }
                    }
                });
            }
        }

        @Override
        public final void onStatus(final FirmwareUpdateManager.ResponseStatus status) {
            // This request is sent on the callback thread before the UI hop, so the firmware
            // version view can be refreshed by the reply.
            bgRequestManager.getFirmwareVersionCode();
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (DeviceFragment.this.isAdded()) {
                            // Each failure stage gets its own message. Statuses not listed clear
                            // the text.
                            switch (status) {
                                case GET_WATCH_SN:
                                case GET_WATCH_FW_VERSION:
                                    firmwareStatusView.setText(activity.getString(R.string.fwu_failed_watch_err));
                                    break;
                                case SERVER_DL_FW:
                                case SERVER_GET_USER:
                                    firmwareStatusView.setText(activity.getString(R.string.fwu_failed_server_err));
                                    break;
                                case TRANSFER:
                                    firmwareStatusView.setText(activity.getString(R.string.fwu_failed_transfer_err));
                                    break;
                                case FILE_IO:
                                    firmwareStatusView.setText(activity.getString(R.string.fwu_failed_file_err));
                                    break;
                                case DISCONNECTED:
                                    firmwareStatusView.setText(activity.getString(R.string.fwu_failed_connection_err));
                                    break;
                                case NOT_NEEDED:
                                    firmwareStatusView.setText(activity.getString(R.string.fwu_not_needed));
                                    break;
                                case SUCCESS:
                                    firmwareStatusView.setText(activity.getString(R.string.fwu_success));
                                    break;
                                default:
                                    firmwareStatusView.setText("");
                                    break;
                            }
                            // Passes force=true so that a service still marked syncing does not
                            // keep the buttons disabled after a firmware status arrives.
                            updateButtons(false, true);
                        }
                    }
                });
            }
        }
    }
}
