/*
 * Sends SET_RECORDED_DATA_UPLOAD_INTERVAL with the interval given at construction as a two-byte
 * payload.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

public class SetRecordedDataUploadIntervalRequest extends Request {
	private short interval;
	
	public SetRecordedDataUploadIntervalRequest(short inInterval) {
		interval = inInterval;
	}
	
	@Override
	protected final OutgoingMessage createMessage() {
		byte[] payload = new byte[2];
		// The whole payload is the interval, written at offset 0 by the ByteUtils little-endian
		// short helper.
		ByteUtils.putShortLittleEndian(interval, payload, 0);
		return new OutgoingMessage(MessageCommands.SET_RECORDED_DATA_UPLOAD_INTERVAL, payload);		
	}
}
