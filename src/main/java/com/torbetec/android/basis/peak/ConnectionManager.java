/*
 * Keeps the paired BLE device connected by watching status broadcasts and arming a wake-up alarm.
 * register subscribes statusReceiver to local broadcasts and starts a scan when the device manager
 * is uninitialized. Disconnected or enabling states arm a ten-minute alarm, a connected state
 * cancels it, and status 9 triggers a disconnect followed by a rescan one second later. When the
 * alarm fires, AlarmReceiver checks the state again and, if it is stuck, re-arms the alarm,
 * disconnects and rescans after five seconds. The alarm fields and the capped history are static,
 * shared by both receivers and touched only through synchronized static methods; the counters are
 * atomics.
 */
package com.torbetec.android.basis.peak;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.gatt.GattUtil;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectionManager {

    /**
     * Scan timeout for the first scan started by register.
     */
    public static int connectTimeoutMs = 10000;
    /**
     * Scan timeout for the rescans started by the alarm and by the self-reconnect.
     */
    public static int reconnectTimeoutMs = 5000;

    private static int alarmTimeoutMinutes = 60 * 1000; // actually use milliseconds, but call it alarmTimeoutMinutes
    /**
     * Non-null exactly while an alarm armed by setAlarm is pending; cancelAlarm clears it, and
     * isAlarmSet reads it.
     */
    private static PendingIntent alarmIntent;

    /**
     * Wall-clock time of the last enabling or enable-failed status. It is reset to 0 before each
     * rescan, which makes a later enabling check in AlarmReceiver see a very long delay.
     */
    static AtomicLong lastEnableTime = new AtomicLong(0);
    /**
     * Increased twice per alarm recovery (before the disconnect and before the scan), set to 1 by
     * the self-reconnect and to 0 once connected.
     */
    static AtomicInteger disconnectAttempts = new AtomicInteger(0);

    /**
     * Absolute wall-clock time of the pending alarm in milliseconds, or 0 when none is set.
     */
    private static long alarmTime = 0;

    private BroadcastReceiver statusReceiver;
    /**
     * Single thread that runs the one-second delayed self-reconnect.
     */
    private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Oldest entry first; getConnectionHistory hands out a reversed copy.
     */
    private static ArrayList<Pair<Long, String>> connectionHistory = new ArrayList<Pair<Long,String>>();

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final PendingResult pendingResult = goAsync();
            // Handle the alarm on a worker thread; the pending result is finished once it is done.
            new Thread() { public void run() {
                final BGDeviceManager deviceManager = new BGDeviceManager();
                // The state is read fresh when the alarm fires, not taken from the last broadcast.
                int state = BGDeviceManager.getConnectionState();

                recordConnectionState(context, System.currentTimeMillis(), "OnTimer: " + GattUtil.describeBleState(state));

                String address = Global.INSTANCE.persistent.getPairedDeviceAddress();
                if (address == null || address.isEmpty()) {
                    Log.info("ConnectionManager", String.format("Not handling alarm, no persistent device"));
                } else {
                    switch (state) {
                        case IGattClient.STATE_ENABLING:
                            long enableDelay = System.currentTimeMillis() - lastEnableTime.get();
                            // alarmTimeoutMinutes << 1 is 120000 ms, so an enabling state younger
                            // than two minutes is left alone and only re-armed. An older one, or
                            // one whose lastEnableTime was reset to 0, falls through to the reset
                            // below.
                            if (enableDelay < (alarmTimeoutMinutes << 1)) {
                                Log.info("ConnectionManager", "Allowing Enabling for more minutes:" + 10);
                                recordConnectionState(context, System.currentTimeMillis(), "Alarm enabling for: " + String.valueOf(enableDelay));
                                recordConnectionState(context, System.currentTimeMillis(), "Alarm allow enabling");
                                setAlarm(context, 10);
                                break;
                            }
                            // enabling took too long: reset the connection like the states below
                        case IGattClient.STATE_UNINITIALIZED:
                        case IGattClient.STATE_DISCONNECTED:
                        case IGattClient.STATE_ENABLE_FAILED:
                            // Re-armed before the disconnect, so another check follows in ten
                            // minutes even if this reconnect does not change the state.
                            setAlarm(context, 10);
                            disconnectAttempts.get();
                            // getAndIncrement logs the value from before the increment; the
                            // connect entry then shows the next number.
                            recordConnectionState(context, System.currentTimeMillis(), "Alarm calling disconnect/close: " + String.valueOf(disconnectAttempts.getAndIncrement()));
                            deviceManager.disconnect();
                            Timer deferConnect = new Timer();
                            // The scan runs 5000 ms after the disconnect. pendingResult.finish
                            // below is called without waiting for this task.
                            deferConnect.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        lastEnableTime.set(0);
                                        recordConnectionState(context, System.currentTimeMillis(), "Alarm calling connect, attempt: " + String.valueOf(disconnectAttempts.getAndIncrement()));
                                        deviceManager.requestScan(true, reconnectTimeoutMs, Global.INSTANCE.persistent.getPairedDeviceAddress());
                                    }
                                },
                                5000
                            );
                            break;
                        // Connected and all other states neither act nor re-arm the alarm.
                        default:
                            break;
                    }
                }
                pendingResult.finish();
            }}.start();
        }
    }

    public ConnectionManager() {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if ("com.torbetec.android.ble.action_ble_device_status".equals(intent.getAction())) {
                    // A broadcast without the extra is treated as a disconnect.
                    final int deviceStatus = intent.getIntExtra("com.torbetec.android.ble.extra_device_status", IGattClient.STATE_DISCONNECTED);
                    final long now = System.currentTimeMillis();

                    final Pair<Long, String> lastState = getLastConnectionState();

                    String thisState = GattUtil.describeBleState(deviceStatus);

                    // Records the state only when the history is empty, or when both the time and
                    // the description differ from the newest entry, so repeated identical statuses
                    // do not flood the history.
                    if (lastState == null || (lastState.first != now && !lastState.second.equals(thisState))) {
                        recordConnectionState(context, now, thisState);
                    }

                    // Negative when no alarm is set (alarmTime 0 minus now) or when it is overdue.
                    // A value over 600 means the alarm is more than ten minutes away. Example: an
                    // alarm five minutes away gives 300 and is kept, so repeated disconnect
                    // broadcasts do not keep pushing it back.
                    long secondsRemaining = getRemainingAlarmSeconds();

                    switch(deviceStatus) {
                    case IGattClient.STATE_ENABLING:
                    case IGattClient.STATE_ENABLE_FAILED:
                        lastEnableTime.set(now);
                        if (secondsRemaining < 0 || secondsRemaining > 600) {
                            Log.info("ConnectionManager", "Setting alarm on enabling in minutes: " + 10);
                            setAlarm(context, 10);
                        }
                        break;
                    case IGattClient.STATE_DISCONNECTED:
                        if (secondsRemaining < 0 || secondsRemaining > 600) {
                            Log.info("ConnectionManager", "Setting alarm on disconnect in minutes: " + 10);
                            setAlarm(context, 10);
                        }
                        break;
                    case IGattClient.STATE_CONNECTION_ENABLED:
                        // A connection resets the attempt counter; cancelAlarm does nothing when
                        // no alarm is pending.
                        disconnectAttempts.set(0);
                        if (isAlarmSet()) {
                            recordConnectionState(context, System.currentTimeMillis(), "Canceled Timer");
                        }
                        cancelAlarm(context);
                        break;
                    case 9:
                        // Disconnects right away, then rescans one second later with the counter
                        // at 1 and the enable time cleared.
                        final BGDeviceManager deviceManager = new BGDeviceManager();
                        deviceManager.disconnect();
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                disconnectAttempts.set(1);
                                lastEnableTime.set(0);
                                recordConnectionState(context, System.currentTimeMillis(), "Self-Reconnect");
                                deviceManager.requestScan(true, reconnectTimeoutMs, Global.INSTANCE.persistent.getPairedDeviceAddress());
                            }
                        }, 1000, TimeUnit.MILLISECONDS);
                        break;
                    default:
                        break;
                    }
                }
            }
        };
    }

    /**
     * Needs Global.INSTANCE.persistent to be ready. A scan starts on a new thread only if a device
     * address is paired and the manager reports STATE_UNINITIALIZED.
     */
    public final void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, new IntentFilter("com.torbetec.android.ble.action_ble_device_status"));

        final String address = Global.INSTANCE.persistent.getPairedDeviceAddress();
        if (address != null && !address.isEmpty()) {
            final BGDeviceManager deviceManager = new BGDeviceManager();
            int connectionState = BGDeviceManager.getConnectionState();
            if (connectionState == IGattClient.STATE_UNINITIALIZED) {
                new Thread() {
                    public void run() {
                        deviceManager.requestScan(true, connectTimeoutMs, address);
                    }
                }.start();
            }
         }
    }

    public final void unregister(Context context) {
        // The alarm state is static, so unregistering cancels the alarm for every instance.
        cancelAlarm(context);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
    }

    /**
     * Cancels first so at most one alarm is pending. With no paired address, the alarm stays
     * cancelled.
     */
    private static synchronized void setAlarm(Context context, int minutes) {
        cancelAlarm(context);

        String address = Global.INSTANCE.persistent.getPairedDeviceAddress();

        if (address == null || address.isEmpty()) {
            Log.info("ConnectionManager", String.format("Not setting alarm, no persistent device"));
        } else {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
            Log.info("ConnectionManager", String.format("Setting alarm for %d minutes from now", minutes));
            // Example: minutes 10 gives 60000 * 10 = 600000 ms from now. RTC_WAKEUP wakes the
            // device to deliver the alarm.
            alarmTime = System.currentTimeMillis() + alarmTimeoutMinutes * minutes;
            recordConnectionState(context, System.currentTimeMillis(), String.format("Setting Timer for %d min", minutes));
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        }
    }

    private static synchronized void cancelAlarm(Context context) {
        if (alarmIntent != null) {
            Log.info("ConnectionManager", "Cancelling alarm");
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            alarmTime = 0;
            alarmIntent = null;
        }
    }

    private static synchronized long getRemainingAlarmSeconds() {
        long now = System.currentTimeMillis();
        if (now != 0) {
            // Integer division truncates toward zero, so 1999 ms left reads as 1 second.
            return (alarmTime - now) / 1000;
        } else {
            return -1;
        }
    }

    private static synchronized boolean isAlarmSet() {
        return alarmIntent != null;
    }

    public static synchronized ArrayList<Pair<Long, String>> getConnectionHistory() {
        // Returns a copy, newest first, that the caller may change without touching the stored
        // history.
        ArrayList<Pair<Long,String>> history = new ArrayList<Pair<Long,String>>();
        history.addAll(connectionHistory);
        Collections.reverse(history);
        return history;
    }

    static synchronized void recordConnectionState(Context context, long now, String state) {
        // Every state is logged whether or not history is kept.
        Log.error("ConnectionManager", "connectionState: " + state);
        if (context != null && Global.INSTANCE.persistent.isConnectionHistoryEnabled()) {
            // Clearing happens when the list holds 101 entries, so the history never exceeds 101
            // and restarts from one entry.
            if (connectionHistory.size() > 100) {
                connectionHistory.clear();
            }
            connectionHistory.add(new Pair<Long,String>(now, state));
        }
    }

    private static synchronized Pair<Long, String> getLastConnectionState() {
        // The newest entry is last in the list, or null when nothing has been recorded.
        return connectionHistory.size() > 0 ? connectionHistory.get(connectionHistory.size() - 1) : null;
    }
}
