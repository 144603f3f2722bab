/*
 * IntentService that keeps the watch's clock and time zone in step with the phone, then reports
 * the zone to the server. Callers use the three static start methods, each of which queues an
 * intent carrying one action, and onHandleIntent handles those intents one at a time off the main
 * thread. The sync action pushes the full date and time when a sync is flagged as required or the
 * last push is at least two weeks old. Otherwise it pushes only the zone, and only when the
 * phone's zone or DST amount differs from what was last stored. Each push records what it sent
 * only after the watch accepts it.
 */
package com.torbetec.android.basis.peak.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.torbetec.android.basis.peak.Global;
import com.torbetec.android.basis.peak.Persistent;
import com.torbetec.android.basis.peak.web.WebController;
import com.torbetec.android.ble.BGDeviceManager;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.core.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeSyncService extends IntentService {
	private static final String SYNC_DEVICE_TIME = "com.torbetec.android.basis.peak.service.action.SYNC_DEVICE_TIME";
	private static final String SET_DEVICE_TIME = "com.torbetec.android.basis.peak.service.action.SET_DEVICE_TIME";
	private static final String SET_DEVICE_TIMEZONE = "com.torbetec.android.basis.peak.service.action.SET_DEVICE_TIMEZONE";

	public static void startSyncDeviceTime(Context context) {
		Intent intent = new Intent(context, TimeSyncService.class);
		intent.setAction(SYNC_DEVICE_TIME);
		context.startService(intent);
	}

	public static void startSetDeviceTime(Context context) {
		Intent intent = new Intent(context, TimeSyncService.class);
		intent.setAction(SET_DEVICE_TIME);
		context.startService(intent);
	}

	public static void startSetDeviceTimezone(Context context) {
		Intent intent = new Intent(context, TimeSyncService.class);
		intent.setAction(SET_DEVICE_TIMEZONE);
		context.startService(intent);
	}

	public TimeSyncService() {
		super("TimeSyncIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (SYNC_DEVICE_TIME.equals(action)) {
				boolean timeSyncRequired = false;
				Persistent persistent = Global.INSTANCE.persistent;
				if (persistent.isTimeSyncRequired()) {
					timeSyncRequired = true;
				} else {
					// 1000*60*60*24*7*2 is 1,209,600,000 ms, which still fits in an int, so the
					// product does not overflow before it is widened to long.
					final long timePeriod = 1000 * 60 * 60 * 24 * 7 * 2; // 2 weeks

					Date lastSyncDate = persistent.getLastWatchTimeSyncDate();
					Date now = new Date();
					if (now.getTime() - lastSyncDate.getTime() >= timePeriod) {
						timeSyncRequired = true;
					}
				}
				if (timeSyncRequired) {
					pushDateTime();
				} else {
					Persistent p = Global.INSTANCE.persistent;
					TimeZone lastTimeZone = p.getLastWatchTimezone();
					TimeZone timeZone = Calendar.getInstance().getTimeZone();
					int lastDSTSavings = p.getLastWatchDst();
					// Either a different zone or a different DST amount from the last stored
					// values triggers a zone-only push.
					boolean zoneIsStale = !timeZone.equals(lastTimeZone) || timeZone.getDSTSavings() != lastDSTSavings;
					if (zoneIsStale) {
						pushTimezone();
					}
				}
			} else if (SET_DEVICE_TIME.equals(action)) {
				pushDateTime();

			} else if (SET_DEVICE_TIMEZONE.equals(action)) {
				pushTimezone();
			}
		}
	}

	/**
	 * Does nothing unless the watch is connected. The stored DST, zone, sync date and required
	 * flag change only when setTime reports success, so after a failed push the next sync action
	 * tries again.
	 */
	private void pushDateTime() {
		BGDeviceManager manager = new BGDeviceManager();
		if (manager.isConnected()) {
			Date now = new Date();
			TimeZone timeZone = Calendar.getInstance().getTimeZone();
			BGRequestManager bgRequestManager = new BGRequestManager();
			if (bgRequestManager.setTime(now, timeZone)) {
				Persistent p = Global.INSTANCE.persistent;
				p.setLastWatchDst(timeZone.getDSTSavings());
				p.setLastWatchTimezone(timeZone);
				p.setLastWatchTimeSyncDate(now);
				p.clearTimeSyncRequired(false);
				TimeSyncService.updateServerTimezone();
			}
		}
	}

	/**
	 * Unlike pushDateTime, this leaves the last time-sync date and the required flag unchanged, so
	 * a zone-only push does not reset the two-week check.
	 */
	private void pushTimezone() {
		BGDeviceManager manager = new BGDeviceManager();
		if (manager.isConnected()) {
			Date now = new Date();
			TimeZone timeZone = Calendar.getInstance().getTimeZone();
			BGRequestManager bgRequestManager = new BGRequestManager();
			if (bgRequestManager.setTimeZone(now, timeZone)) {
				Persistent p = Global.INSTANCE.persistent;
				p.setLastWatchDst(timeZone.getDSTSavings());
				p.setLastWatchTimezone(timeZone);
				TimeSyncService.updateServerTimezone();
			}
		}
	}

	/**
	 * Any exception from the web calls is logged and dropped, so a failed server update does not
	 * undo the watch values already stored.
	 */
	private static void updateServerTimezone() {
		WebController.Caller caller = Global.INSTANCE.web.newCaller();
		caller.setFlags(2);
		try {
			caller.setTimezone(caller.getUserInfo(), Calendar.getInstance().getTimeZone());
		} catch (Exception e) {
			Log.error("TimeSyncService", "Error updating server timezone: " + e.getMessage());
		}
	}
}
