/*
 * Sends LOAD_FIRMWARE with a one-byte payload holding the firmware index given at construction.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

public class LoadFirmwareRequest extends Request {
	private int firmwareIndex = 0;
	
	public LoadFirmwareRequest(int _firmwareIndex) {
		firmwareIndex = _firmwareIndex;
	}
	
	@Override
	protected final OutgoingMessage createMessage() {
		byte[] data = new byte[1];
		// The cast keeps only the low 8 bits, so an index of 257 is sent as 1.
		data[0] = (byte) firmwareIndex;
		return new OutgoingMessage(MessageCommands.LOAD_FIRMWARE, data);
	}
}
