/*
 * Extends the time-zone request so that the SET_TIME payload carries the local date and time
 * followed by the same seven zone bytes. The superclass constructor calls fillPayload, which this
 * class overrides, so the 19-byte payload is ready once construction ends.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SetTimeRequest extends SetTimeZoneRequest {
	public SetTimeRequest(Date date, TimeZone timeZone) {
		super(date, timeZone);
	}

	@Override
	protected final void fillPayload(Date date, TimeZone timeZone) {
		// Twelve date-time bytes fill offsets 0-11, and writeZoneInfo writes seven zone bytes at
		// 12-18.
		payload = new byte[19];
		
		// These fields come from a calendar in the default zone, while writeZoneInfo uses the
		// timeZone argument.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);		
		
		ByteUtils.putShortLittleEndian(calendar.get(Calendar.YEAR), payload, 0);
		// Calendar months run 0-11, so March (2) is sent as 3.
		ByteUtils.putByte(calendar.get(Calendar.MONTH) + 1, payload, 2);
		ByteUtils.putByte(calendar.get(Calendar.DAY_OF_MONTH), payload, 3);
		ByteUtils.putByte(calendar.get(Calendar.HOUR_OF_DAY), payload, 4);
		ByteUtils.putByte(calendar.get(Calendar.MINUTE), payload, 5);
		ByteUtils.putByte(calendar.get(Calendar.SECOND), payload, 6);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
		ByteUtils.putByte(calendar.get(Calendar.DAY_OF_WEEK), payload, 7);
		// Epoch milliseconds divided by 1000 give whole seconds, stored as an int.
		ByteUtils.putIntLittleEndian((int)(date.getTime() / 1000), payload, 8);
		writeZoneInfo(date, timeZone, 12);
	}

	@Override
	protected final OutgoingMessage createMessage() {		
		return new OutgoingMessage(MessageCommands.SET_TIME, payload);
	}
	

}
