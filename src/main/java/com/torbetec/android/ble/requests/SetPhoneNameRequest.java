/*
 * Builds the SET_PHONE_NAME payload in createMessage from the name held since construction; a null
 * name gives the single byte 00.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Sends the name null-terminated. The length is capped at 29, counted in UTF-8 bytes.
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
			// The cap counts UTF-8 bytes and never splits a multi-byte character.
			byte[] nameBytes = name.getBytes(utf8Charset);
			nameLength = (nameBytes.length < 29) ? nameBytes.length : 29;
			// For 28 ASCII characters followed by "é" (30 bytes), index 29 is a continuation byte,
			// so the length drops to 28.
			while (nameLength < nameBytes.length && (nameBytes[nameLength] & 0xC0) == 0x80) {
				nameLength--;
			}
		}
		
		// Wrapping with offset nameLength and length 0 sets both position and limit to nameLength,
		// so flip exposes exactly the first nameLength bytes.
		ByteBuffer bb = ByteBuffer.wrap(name != null ? name.getBytes(utf8Charset) : new byte[0], nameLength, 0);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        byte[] tmpData = new byte[nameLength + 1];
        bb.flip();
        bb.get(tmpData, 0, nameLength);
        tmpData[nameLength] = '\0';

		return new OutgoingMessage(MessageCommands.SET_PHONE_NAME, tmpData);
		
	}
}
