package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;

/**
 * Payload is 7 bytes at pos. They are the raw offset in 15-minute units, the current DST code, and
 * month, day, hour and minute of the next transition. The last byte is the DST code after it.
 */
public class SetTimeZoneRequest extends Request {
	protected byte[] payload = null;

	public SetTimeZoneRequest(Date date, TimeZone timeZone) {
		// Calls an overridable method from the constructor; subclasses fill payload here.
		fillPayload(date, timeZone);
	}

	protected void fillPayload(Date date, TimeZone timeZone) {
		payload = new byte[7];
		writeZoneInfo(date, timeZone, 0);
	}
		
	protected final void writeZoneInfo(Date date, TimeZone timeZone, int pos) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.setTimeZone(timeZone);
		
		int utcOffset = timeZone.getRawOffset(); // returns raw offset in milliseconds.
		// For example, UTC+5:30 is 330 min, which gives 22. Negative offsets become the low byte
		// of a negative number.
		ByteUtils.putByte((int)TimeUnit.MILLISECONDS.toMinutes(utcOffset)/15, payload, pos); // register is in 15 minute increments
		ByteUtils.putByte(encodeDstOffset(calendar.get(Calendar.DST_OFFSET)), payload, pos+1);

		// Find the next daylight saving change using joda time.
		DateTimeZone jodaZone = DateTimeZone.forTimeZone(timeZone);
		long nextDaylightSavingChange = jodaZone.nextTransition(date.getTime());
		long current = date.getTime();
		// nextTransition returns the input when the zone has no further transitions. In that case
		// no change is encoded.
		boolean daylightSavingsChange = nextDaylightSavingChange != current;

		if (daylightSavingsChange) {
			// Step back one minute so the fields read the last local time before the shift. One
			// minute is added back below to give the change time in the pre-transition clock.
			nextDaylightSavingChange -= TimeUnit.MINUTES.toMillis(1);
		}

		calendar.setTimeInMillis(nextDaylightSavingChange);

		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// HOUR_OF_DAY is 24-hour (0-23), not HOUR.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		if (daylightSavingsChange) {
			if (++min == 60) {
				min = 0;
				if (++hour == 24) {
					// Midnight on the pre-transition clock is hour 0 of the next day.
					hour = 0;
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					month = calendar.get(Calendar.MONTH) + 1;
					day = calendar.get(Calendar.DAY_OF_MONTH);
				}
			}
		}

		ByteUtils.putByte(month, payload, pos + 2);
		ByteUtils.putByte(day, payload, pos + 3);
		ByteUtils.putByte(hour, payload, pos + 4);
		ByteUtils.putByte(min, payload, pos + 5);

		if (daylightSavingsChange) {
			// First minute in the transition and now geting the dst for it.
			calendar.setTimeInMillis(nextDaylightSavingChange + TimeUnit.MINUTES.toMillis(1));
			ByteUtils.putByte(encodeDstOffset(calendar.get(Calendar.DST_OFFSET)), payload, pos+6);
		} else {
			ByteUtils.putByte(0, payload, pos+6);
		}
	}

	/**
	 * The result counts 15-minute units: 30 min is 2, 1 h is 4, 2 h is 8.
	 */
	private static int encodeDstOffset(int dstOffset) {
		// Only DST offsets of 0, 30, 60 and 120 minutes are encoded.
		long dstOffsetInSeconds = dstOffset / 1000;
		int dstOffsetMins;
		if (dstOffsetInSeconds == 0) {
			dstOffsetMins = 0;
		} else if (dstOffsetInSeconds == 30 * 60) {
			dstOffsetMins = 2;
		} else if (dstOffsetInSeconds == 1 * 60 * 60) {
			dstOffsetMins = 4;
		} else if (dstOffsetInSeconds == 2 * 60 * 60) {
			dstOffsetMins = 8;
		} else {
			// Any other offset is encoded as 255.
			dstOffsetMins = 255;
		}

		return dstOffsetMins;
	}

	@Override
	protected OutgoingMessage createMessage() {
		return new OutgoingMessage(MessageCommands.SET_TIME_ZONE, payload);
	}
}
