package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Sends the name null-terminated. The length is capped at 29, counted in chars.
 */
public class SetPhoneNameRequest extends Request {
	private String name = null;
	private final Charset utf8Charset = Charset.forName("UTF-8");
	
	public SetPhoneNameRequest(String _name) {
		name = _name;
	}
	
	@Override
	protected final OutgoingMessage createMessage() {
		int nameLength = 0;
		if (name != null) {		
			// The cap counts chars, not UTF-8 bytes. It only matches the byte count for
			// single-byte text.
			nameLength = (name.length() < 29) ? name.length() : 29;
		}
		
		// For null input the payload is just the terminator.
		ByteBuffer bb = ByteBuffer.wrap(name != null ? name.getBytes(utf8Charset) : new byte[0], nameLength, 0);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        byte[] tmpData = new byte[nameLength + 1];
        bb.flip();
        bb.get(tmpData, 0, nameLength);
        tmpData[nameLength] = '\0';

		return new OutgoingMessage(MessageCommands.SET_PHONE_NAME, tmpData);
		
	}
}
