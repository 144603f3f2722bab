/*
 * Sends SET_TIME_DATE_DISPLAY with two flag bytes, date first and time second, both fixed at
 * construction.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

public class SetTimeDateDisplayRequest extends Request {

	private boolean dateEnabled = false;
	private boolean timeEnabled = false;
	
	public SetTimeDateDisplayRequest(boolean bDateEnabled, boolean bTimeEnabled) {
		dateEnabled = bDateEnabled;
		timeEnabled = bTimeEnabled;
	}


	@Override
	protected final OutgoingMessage createMessage() {
		// With the date shown and the time hidden, the payload is 00 01; with both hidden it is 01
		// 01.
		byte[] payload = new byte[2];
		ByteUtils.putByte(dateEnabled ? 0 : 1, payload, 0); // enabled is written as 0, disabled as 1
		ByteUtils.putByte(timeEnabled ? 0 : 1, payload, 1); // enabled is written as 0, disabled as 1
		return new OutgoingMessage(MessageCommands.SET_TIME_DATE_DISPLAY, payload);
	}
}
