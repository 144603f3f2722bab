/*
 * Connects to a Bluetooth LE device chosen by serial number, then lets the user write the clock
 * and the user's body data to it, run a firmware update and time a bulk read of recorded data.
 * Each button handler runs only while mIsConnected is set, and only statusReceiver sets it, from
 * device status broadcasts. The work runs in AsyncTasks: doInBackground calls BGRequestManager,
 * BGDeviceManager or a web Caller, and onPostExecute updates the text views. The firmware update
 * is a chain of tasks (check, then download, then install) that pass the file name, version and
 * downloaded file through activity fields. ConnectDeviceTask fills serialNumber, userId and
 * firmwareVersion, and the update check later reads them.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.basis.peak.util.ProfileUtil;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.basis.peak.web.data.WebDeviceInfo;
import com.torbetec.android.basis.peak.web.data.WebUserInfo;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.BGResult;
import com.torbetec.android.ble.FirmwareVersion;
import com.torbetec.android.ble.gatt.GattUtil;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import org.apache.http.auth.AuthenticationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class MIGTestActivity extends Activity {
    private static final String LOG_TAG = "MIGTestActivity";
    /**
     * Request code passed with the system enable-Bluetooth prompt that connect() starts.
     */
    private static final int ENABLE_BT_REQUEST_ID = 2;
    private Button connectButton;
    private Button speedButton;
    private Button installUpdateButton;

    private TextView statusText;
    private TextView connectedSerialText;
    private TextView firmwareVersionText;
    private TextView commandResultText;

    private EditText serialNumberField;

    /**
     * Written only by statusReceiver, from device status broadcasts; every button handler that
     * talks to the device checks it first.
     */
    private boolean mIsConnected;

    /**
     * Starts as the persisted serial or the typed one. connectDevice overwrites it with the serial
     * read from the device, and it is persisted again after a successful connect.
     */
    private String serialNumber;
    /**
     * Set by ConnectDeviceTask from the web user info and sent again when CheckFirmwareUpdateTask
     * re-registers the device.
     */
    private String userId;

    /**
     * deviceModel and hardwareVersion are fixed strings sent with every device registration call.
     */
    private String deviceModel = "2";
    private String hardwareVersion = "7";
    /**
     * Filled from the device in connectDevice; if the device reports no version, it keeps its
     * earlier value, which is null before any connect.
     */
    private String firmwareVersion;

    /**
     * updateFileName and updateVersion are set by checkUpdateStatus, and firmwareUpdateFile by
     * downloadUpdate; the later tasks in the chain read them.
     */
    private String updateFileName;
    private File firmwareUpdateFile;
    private String updateVersion;

    private LinearLayout connectLayout;
    private LinearLayout connectedLayout;

    /**
     * Created again on each Connect tap; InstallFirmwareUpdateTask and SpeedTestTask call instance
     * methods on it, while the other tasks use static BGRequestManager methods.
     */
    private BGRequestManager requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mig_test_layout);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        actionBar.setLogo(R.drawable.actionbar_basis_logo);

        connectLayout = (LinearLayout) findViewById(R.id.connectLayout);
        connectedLayout = (LinearLayout) findViewById(R.id.connectedLayout);

        statusText = (TextView) findViewById(R.id.mig_test_status);
        connectedSerialText = (TextView) findViewById(R.id.mig_test_connected_serial_number);
        firmwareVersionText = (TextView) findViewById(R.id.mig_test_fw_version);
        commandResultText = (TextView) findViewById(R.id.mig_test_command_result);

        serialNumberField = (EditText) findViewById(R.id.mig_test_serial_number);

        connectButton = (Button) findViewById(R.id.mig_test_connect);
        findViewById(R.id.mig_test_download_firmware_update);
        installUpdateButton = (Button) findViewById(R.id.mig_test_install_firmware_update);
        findViewById(R.id.mig_test_check_firmware_update);
        speedButton = (Button) findViewById(R.id.mig_test_speed);

        TextView appTitle = (TextView) findViewById(R.id.mig_app_title);
        String version = "Mig Alpha - " + Global.INSTANCE.getVersionName();
        appTitle.setText(version);

        // Starts the sync service with the application context so it is not tied to this activity.
        Global.INSTANCE.startSyncService(getApplicationContext());

        serialNumber = Global.INSTANCE.persistent.getSerialNumber();
        // A saved serial enables connect straight away and hides manual entry; with none saved
        // (empty), the field is shown for typing.
        if (!TextUtils.isEmpty(serialNumber)) {
            connectButton.setEnabled(true);
            connectButton.setText("Connect to " + serialNumber);
            serialNumberField.setVisibility(View.GONE);
        } else {
            serialNumberField.setVisibility(View.VISIBLE);
        }

        // Registered here and unregistered in onDestroy, so status updates also reach the views
        // while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("com.torbetec.android.ble.action_ble_device_status"));
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        // Disconnects through a new BGDeviceManager only if the last status broadcast reported an
        // enabled connection.
        if (mIsConnected) {
            BGDeviceManager requestManager = new BGDeviceManager();
            requestManager.disconnect();
        }
    }

    public void connect(View v) {
        requestManager = new BGRequestManager();

        // getDefaultAdapter returns null on hardware without Bluetooth; that case skips the prompt
        // and goes on to the serial check.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && !btAdapter.isEnabled()) {
            // This tap ends at the prompt and starts no connection.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BT_REQUEST_ID);
        } else {
            // A saved serial takes priority over the text field. For example, with nothing saved
            // and "ABC" typed, serialNumber becomes "ABC" before the task starts.
            if (!TextUtils.isEmpty(serialNumber) || serialNumberField.getText().toString().length() > 0) {
                if (TextUtils.isEmpty(serialNumber)) {
                    serialNumber = serialNumberField.getText().toString();
                }
                new ConnectDeviceTask("MiG", serialNumber).execute();
                // Disabled so repeated taps can't start parallel connect tasks; it is enabled
                // again when ConnectDeviceTask fails or statusReceiver sees a Disconnected status.
                v.setEnabled(false);
            } else {
                Toast.makeText(getApplicationContext(), "Please enter Serial Number", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void disconnect(View v) {
        // Changes no views itself; the layouts switch back when statusReceiver gets the
        // Disconnected broadcast.
        if (mIsConnected) {
            BGDeviceManager requestManager = new BGDeviceManager();
            requestManager.disconnect();
        }
    }

    public void writeTime(View v) {
        if (mIsConnected) {
            new SetTimeTask().execute();
        }
    }

    public void writePhysio(View v) {
        if (mIsConnected) {
            new SetUserPhysioTask().execute();
        }
    }

    public void checkFirmwareUpdate(View v) {
        if (mIsConnected) {
            v.setEnabled(false);
            new CheckFirmwareUpdateTask().execute();
        }
    }

    public void downloadFirmwareUpdate(View v) {
        if (mIsConnected) {
            v.setEnabled(false);
            new DownloadFirmwareUpdateTask().execute();
        }
    }

    /**
     * The install button is a toggle: during an install a tap cancels it, otherwise it starts the
     * check, download and install chain. InstallFirmwareUpdateTask swaps the button label to
     * match.
     */
    public void checkAndInstallFirmwareUpdate(View v) {
        if (mIsConnected) {
            if (BGRequestManager.isInstallingFirmware()) {
                BGRequestManager.cancelFirmwareInstall();
            } else {
                new CheckFirmwareUpdateTask().execute();
            }
        }
    }

    /**
     * Same toggle for reading recorded data; SpeedTestTask swaps the speed button label in its pre
     * and post steps.
     */
    public void testSpeed(View v) {
        if (mIsConnected) {
            if (BGRequestManager.isReadingData()) {
                BGRequestManager.cancelReadRecordedData();
            } else {
                new SpeedTestTask().execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes this activity.
        Toast.makeText(getApplicationContext(), "Back disabled for alpha", Toast.LENGTH_LONG).show();
    }

    private class SetUserPhysioTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return writePhysioData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                commandResultText.setText("Wrote physio");
            } else {
                commandResultText.setText("Error writing physio");
            }
        }

        /**
         * Fetches the user's profile from the web and sends age, gender, height and weight to the
         * device. For example, 70 in gives 177.8, truncated to 177, and 154 lb gives 69.85 kg
         * times 10, truncated to 698.
         */
        private Boolean writePhysioData() {
            WebController.Caller caller = Global.INSTANCE.web.newCaller();
            caller.setFlags(2);

            try {
                WebUserInfo userInfo = caller.getUserInfo();

                // height is converted from inches to cm, weight from pounds to tenths of a kg
                return BGRequestManager.setUserPhysio(DateUtil.ageInYears(userInfo.anatomy.dob),
                        ProfileUtil.parseGender(userInfo.anatomy.gender),
                        (int) (userInfo.anatomy.height * 2.54f),
                        (int) (userInfo.anatomy.weight / 2.20462f * 10.0f));
            } catch (JsonMappingException e) {
                Log.error(LOG_TAG, "JsonMappingException " + e.getMessage());
            } catch (IOException | AuthenticationException e) {
                Log.error(LOG_TAG, "IOException " + e.getMessage());
            }

            // Reached only after an exception; false makes onPostExecute show the error text.
            return false;
        }
    }

    private class SetTimeTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Sends the current instant together with the time zone of the default Calendar.
            Date nowDate = new Date();
            TimeZone nowTimeZone = Calendar.getInstance().getTimeZone();
            return BGRequestManager.setTime(nowDate, nowTimeZone);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                commandResultText.setText("Wrote time");
            } else {
                commandResultText.setText("Error writing time");
            }
        }
    }

    class InstallFirmwareUpdateTask extends AsyncTask<Void, Void, BGResult> {
        /**
         * Read before the install starts so onPostExecute can compute a transfer rate after the
         * file has been deleted.
         */
        private long firmwareFileLength;
        private Date startTime;

        @Override
        protected BGResult doInBackground(Void... params) {
            return installUpdate();
        }

        @Override
        protected void onPostExecute(BGResult result) {
            if (result != null) {
                // Integer division drops the milliseconds. For example, 150500 ms gives 150 s,
                // shown as "2.5" minutes, and a 300000-byte file gives 2000 bytes per second.
                long resultMs = result.largeDataDurationMs;
                long resultSeconds = resultMs / 1000;
                String timeMinutes = String.valueOf(resultSeconds / 60f);
                commandResultText.setText("Update installed: " + updateVersion);

                long bytesPerSecond = 0;
                // A transfer shorter than one second gives 0 seconds, so the rate stays 0 and no
                // division by zero happens.
                if (resultSeconds > 0) {
                    bytesPerSecond = firmwareFileLength / resultSeconds;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MIGTestActivity.this);
                builder.setTitle("Update installed").setCancelable(false)
                        .setMessage("Result: " + result.toString() +
                                "\nTransfer Time: " + timeMinutes + " minutes" +
                                "\nBytes per second: " + bytesPerSecond)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                builder.create().show();

                // Disconnects after the result dialog is shown, so the next action needs a fresh
                // connect.
                BGDeviceManager requestManager = new BGDeviceManager();
                requestManager.disconnect();
            } else {
                commandResultText.setText("BGResult was null");
            }

            // The downloaded file is deleted whether or not the install returned a result, so
            // every run downloads it again.
            if (firmwareUpdateFile != null && firmwareUpdateFile.isFile()) {
                firmwareUpdateFile.delete();
            }
            // Restores the labels and the speed button that onPreExecute changed, so the speed
            // test cannot overlap an install.
            installUpdateButton.setText("Install Firmware Update");
            speedButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            startTime = new Date();
            commandResultText.setText("Installing Firmware: " + updateVersion + "\nStarted time: " + startTime);
            speedButton.setEnabled(false);
            installUpdateButton.setText("Cancel Install Firmware Update");
        }

        /**
         * Runs on the background thread and blocks until installFirmware returns its BGResult.
         */
        private BGResult installUpdate() {
            firmwareFileLength = firmwareUpdateFile.length();
            try {
                return requestManager.installFirmware(firmwareUpdateFile, null);
            } catch (IllegalStateException ise) {
                throw ise;
            }
        }
    }

    class SpeedTestTask extends AsyncTask<Void, Void, BGResult> {

        @Override
        protected BGResult doInBackground(Void... params) {
            return runSpeedTest();
        }

        @Override
        protected void onPostExecute(BGResult result) {
            if (result != null) {
                // For example, 120000 bytes over 60000 ms gives 60 s and 2000.0 bytes per second;
                // a duration under one second leaves the rate at 0.
                long resultSeconds = result.largeDataDurationMs / 1000;

                commandResultText.setText("Speed Test finished");

                float bytesPerSecond = 0;
                if (resultSeconds > 0) {
                    bytesPerSecond = result.largeDataAmount / ((float) resultSeconds);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MIGTestActivity.this);
                builder.setTitle("Speed Test finished").setCancelable(false)
                        .setMessage("Transfered total bytes: " + String.valueOf(result.largeDataAmount) +
                                "\nTransfer time seconds: " + String.valueOf(result.largeDataDurationMs / 1000) +
                                "\nbytes per second: " + String.valueOf(bytesPerSecond) +
                                "\nTransfer Result: " + result.toString())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                builder.create().show();
            }

            // Runs even when the result is null, so the label and the install button are always
            // restored.
            speedButton.setText("Read Recorded Data");
            installUpdateButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            commandResultText.setText("Testing transfer speed");
            installUpdateButton.setEnabled(false);
            speedButton.setText("Cancel Read Recorded Data");
        }

        /**
         * Streams the recorded data through gzip into "pulsedata.dat" in the app files directory.
         * FileOutputStream truncates the file on each run. If the stream can't be opened, the
         * method returns null and onPostExecute shows no dialog.
         */
        private BGResult runSpeedTest() {
            File dataFile;
            GZIPOutputStream dataStream = null;
            File dataDir = Global.INSTANCE.appContext().getFilesDir();
            dataFile = new File(dataDir, "pulsedata.dat");
            Log.info(LOG_TAG, "Temp data file for writing then uploading data: " + dataFile.getAbsolutePath());
            try {
                FileOutputStream fos = new FileOutputStream(dataFile);
                dataStream = new GZIPOutputStream(new BufferedOutputStream(fos));
            } catch (FileNotFoundException fnf) {
                // todo: handle error
            } catch (IOException e) {
                // todo: handle error
            }

            if (dataStream != null) {
                // Passes -1 and null to readRecordedData and returns its BGResult for
                // onPostExecute.
                return requestManager.readRecordedData(dataStream, -1, null);
            }
            return null;
        }
    }

    private class DownloadFirmwareUpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadUpdate();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A successful download starts the install at once; on failure the install button is
            // enabled again.
            if (result) {
                commandResultText.setText("Update downloaded");

                InstallFirmwareUpdateTask task = new InstallFirmwareUpdateTask();
                task.execute();
            } else {
                commandResultText.setText("Error downloading update");
                installUpdateButton.setEnabled(true);
            }
        }

        @Override
        protected void onPreExecute() {
            commandResultText.setText("Downloading Update " + updateVersion);
        }

        private Boolean downloadUpdate() {
            WebController.Caller caller = Global.INSTANCE.web.newCaller();
            caller.setFlags(2);
            try {
                // The returned file is kept in an activity field because InstallFirmwareUpdateTask
                // reads it; a null file or an exception gives false.
                firmwareUpdateFile = caller.downloadFile(updateFileName);
                if (firmwareUpdateFile != null) {
                    return true;
                }
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (IOException | AuthenticationException ioe) {
                ioe.printStackTrace();
            }
            return false;
        }
    }

    private class CheckFirmwareUpdateTask extends AsyncTask<Void, Void, FirmwareUpdateStatus> {
        @Override
        protected FirmwareUpdateStatus doInBackground(Void... params) {
            return checkUpdateStatus();
        }

        @Override
        protected void onPostExecute(FirmwareUpdateStatus status) {
            // UPDATE_AVAILABLE goes straight on to the download. The other two outcomes end the
            // chain and enable the install button again.
            switch (status) {
                case UPDATE_AVAILABLE: {
                    commandResultText.setText("Update Available: " + updateVersion);

                    DownloadFirmwareUpdateTask task = new DownloadFirmwareUpdateTask();
                    task.execute();
                    break;
                }
                case NO_UPDATE_AVAILABLE: {
                    commandResultText.setText("No Update Available");
                    installUpdateButton.setEnabled(true);
                    break;
                }
                case ERROR: {
                    commandResultText.setText("Error checking FW Update");
                    installUpdateButton.setEnabled(true);
                    break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            commandResultText.setText("Checking for Update");
        }

        /**
         * Registers the device again with the stored serial, userId and firmwareVersion; the
         * server's reply carries the firmware update status.
         */
        private FirmwareUpdateStatus checkUpdateStatus() {
            WebController.Caller caller = Global.INSTANCE.web.newCaller();
            caller.setFlags(2);
            try {
                BGDeviceManager requestManager = new BGDeviceManager();
                String deviceAddress = requestManager.getDeviceAddress();
                WebDeviceInfo deviceInfo = caller.registerDevice(serialNumber, userId, deviceAddress, firmwareVersion, hardwareVersion, deviceModel);

                String updateStatus = deviceInfo.device.firmware_update.status;
                // Only "Required" or "Recommended", in any letter case, count as available; for
                // example "recommended" gives UPDATE_AVAILABLE, and any other status means no
                // update.
                if (updateStatus.equalsIgnoreCase("Required") || updateStatus.equalsIgnoreCase("Recommended")) {

                    updateFileName = deviceInfo.device.firmware_update.update_file;
                    updateVersion = deviceInfo.device.firmware_update.version;
                    return FirmwareUpdateStatus.UPDATE_AVAILABLE;
                } else {
                    return FirmwareUpdateStatus.NO_UPDATE_AVAILABLE;
                }
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (IOException | AuthenticationException ioe) {
                ioe.printStackTrace();
            }
            return FirmwareUpdateStatus.ERROR;
        }
    }

    private enum FirmwareUpdateStatus {
        UPDATE_AVAILABLE,
        NO_UPDATE_AVAILABLE,
        ERROR
    }

    /**
     * The three outcomes of connectDevice that onPostExecute turns into views.
     */
    private enum BTConnectionStatus {
        CONNECTED,
        CONNECTED_DIFFERENT_DEVICE,
        ERROR
    }

    private class ConnectDeviceTask extends AsyncTask<Void, Void, BTConnectionStatus> {
        private String connectToName;
        private String connectToSerialNumber;

        ConnectDeviceTask(String toName, String toSerialNumber) {
            connectToName = toName;
            connectToSerialNumber = toSerialNumber;
        }

        @Override
        protected BTConnectionStatus doInBackground(Void... params) {
            return connectDevice();
        }

        @Override
        protected void onPostExecute(BTConnectionStatus status) {
            // Only CONNECTED switches the layouts and persists the serial, which onCreate reads on
            // the next launch. mIsConnected is left to statusReceiver.
            if (status == BTConnectionStatus.CONNECTED) {
                statusText.setText("Connected");
                connectedSerialText.setText(serialNumber);
                firmwareVersionText.setText(firmwareVersion);
                commandResultText.setText("Connected to " + serialNumber);

                connectLayout.setVisibility(View.GONE);
                connectedLayout.setVisibility(View.VISIBLE);
                installUpdateButton.setVisibility(View.VISIBLE);
                speedButton.setVisibility(View.VISIBLE);
                Global.INSTANCE.persistent.setSerialNumber(serialNumber);
            } else if (status == BTConnectionStatus.CONNECTED_DIFFERENT_DEVICE) {
                connectButton.setEnabled(true);
                // serialNumber now holds the serial read from the found device, not the one the
                // user asked for.
                commandResultText.setText("Connected to a different device: " + serialNumber);
            } else {
                connectButton.setEnabled(true);
                commandResultText.setText("Error connecting");
            }
        }

        /**
         * Scans for the device, then reads the connection state as soon as scanForDevice returns,
         * checks the device's serial against the requested one, and registers the device with the
         * web service.
         */
        private BTConnectionStatus connectDevice() {
            BGDeviceManager requestManager = new BGDeviceManager();
            // 60 * 1000 = 60000 ms passed as the scan timeout.
            int reconnectInterval = 60 * 1000;
            requestManager.scanForDevice(false, reconnectInterval, null);

            int state = BGDeviceManager.getConnectionState();
            if (state == IGattClient.STATE_CONNECTION_ENABLED) {
                // Overwrites the activity field even on a mismatch, so a later Connect tap uses
                // the found device's serial instead of the field's text.
                serialNumber = BGRequestManager.getSerialNumber();

                // CONNECTED also needs the user info and registration calls to succeed; a web
                // failure gives ERROR even when the Bluetooth link is up.
                if (serialNumber != null && serialNumber.equals(connectToSerialNumber)) {
                    FirmwareVersion fwVersion = BGRequestManager.getFirmwareVersion();
                    if (fwVersion != null) {
                        firmwareVersion = fwVersion.toString();
                    }

                    WebController.Caller caller = Global.INSTANCE.web.newCaller();
                    caller.setFlags(2);
                    try {
                        String deviceAddress = requestManager.getDeviceAddress();

                        WebUserInfo userInfo = caller.getUserInfo();
                        userId = userInfo.id;

                        caller.registerDevice(serialNumber, userId, deviceAddress, firmwareVersion, hardwareVersion, deviceModel);
                        return BTConnectionStatus.CONNECTED;
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    } catch (IOException | AuthenticationException ioe) {
                        ioe.printStackTrace();
                    }

                } else if (serialNumber != null && !serialNumber.equals(connectToSerialNumber)) {
                    return BTConnectionStatus.CONNECTED_DIFFERENT_DEVICE;
                }
            }

            // Reached when the state is not connection-enabled, when the device serial is null, or
            // after a web exception.
            return BTConnectionStatus.ERROR;
        }
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the status extra counts as STATE_DISCONNECTED and resets the
            // views.
            int btConnectionIntValue = intent.getIntExtra("com.torbetec.android.ble.extra_device_status", IGattClient.STATE_DISCONNECTED);
            statusText.setText(GattUtil.describeBleState(btConnectionIntValue));
            // Checks the text description of the state, not its number. "Disconnected" resets
            // every view and clears mIsConnected, "Connection Enabled" sets it, and any other
            // state only updates the status text.
            if (GattUtil.describeBleState(btConnectionIntValue).equals("Disconnected")) {
                connectButton.setEnabled(true);
                connectLayout.setVisibility(View.VISIBLE);
                connectedLayout.setVisibility(View.GONE);
                connectedSerialText.setText("n/a");
                firmwareVersionText.setText("n/a");
                commandResultText.setText("n/a");
                mIsConnected = false;
            }
            if (GattUtil.describeBleState(btConnectionIntValue).equals("Connection Enabled")) {
                mIsConnected = true;
            }
        }
    };
}
