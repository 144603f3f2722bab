/*
 * Asks for the serial number with an empty GET_SERIAL_NUMBER message and can block until the typed
 * result arrives.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.BGResponse;
import com.torbetec.android.ble.data.SerialNumberResponseData;
import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

public class GetSerialNumberRequest extends Request {
	@Override
	protected final OutgoingMessage createMessage() {
		return new OutgoingMessage(MessageCommands.GET_SERIAL_NUMBER, null);
	}

	/**
	 * Blocks in sendAndWait for up to 60 seconds, then returns null unless the response succeeded
	 * and its data is a SerialNumberResponseData.
	 */
	public final SerialNumberResponseData getSerialNumber() {
		SerialNumberResponseData returnVal = null;
		BGResponse response = sendAndWait();
		if (response != null && response.isSuccess()) {
			if (response.getData() != null
					&& response.getData() instanceof SerialNumberResponseData) {
				returnVal = (SerialNumberResponseData) response.getData();
			}
		}
		
		return returnVal;
	}
}
