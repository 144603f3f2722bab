/*
 * Sends one setting as SET_SETTING_KEY_VALUE: three two-byte fields holding the key, the constant
 * 1 and the value.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

public class SetSettingKeyValueRequest extends Request {
	private short settingKey;
	private short settingValue = 0;
	
	public SetSettingKeyValueRequest(short key, short value) {
		settingKey = key;
		settingValue = value;
	}
	
	@Override
	protected final OutgoingMessage createMessage() {
		byte[] payload = new byte[6];
		ByteUtils.putShortLittleEndian(settingKey, payload, 0);
		// Offset 2 holds 1 whatever the arguments, so key 7 with value 3 yields the fields 7, 1,
		// 3.
		ByteUtils.putShortLittleEndian(1, payload, 2);
		ByteUtils.putShortLittleEndian(settingValue, payload, 4);
		return new OutgoingMessage(MessageCommands.SET_SETTING_KEY_VALUE, payload);
		
	}
}
