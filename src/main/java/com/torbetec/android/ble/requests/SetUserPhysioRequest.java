/*
 * Packs the user's gender, age, weight and height into a six-byte SET_USER_PHYSIO payload once, in
 * the constructor.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

public class SetUserPhysioRequest extends Request {
	private byte[] payload = new byte[6];
	
	public SetUserPhysioRequest(int gender, int age, int weight, int height) {
		// Gender and age take one byte each at offsets 0 and 1; weight and height take two bytes
		// each at offsets 2 and 4.
		ByteUtils.putByte(gender, payload, 0);
		ByteUtils.putByte(age, payload, 1);
		ByteUtils.putShortLittleEndian(weight, payload, 2);
		ByteUtils.putShortLittleEndian(height, payload, 4);
	}
	
	@Override
	protected final OutgoingMessage createMessage() {
		return new OutgoingMessage(MessageCommands.SET_USER_PHYSIO, payload);
	}
	
}
