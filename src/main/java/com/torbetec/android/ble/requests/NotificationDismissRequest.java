/*
 * Builds a NOTIFICATION_DISMISS payload in the constructor from the notification id and type, in
 * the same order and byte order as the first six bytes of a GenericNotificationRequest payload.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NotificationDismissRequest extends Request {
	private byte[] payload;
	

	public NotificationDismissRequest(int id, GenericNotificationRequest.Type type) {
		ByteBuffer bb = ByteBuffer.allocate(6);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(id);
        bb.putShort(type.getValue());
        // Flip rewinds to position 0, so get copies the six bytes just written.
        bb.flip();

        payload = new byte[6];
        bb.get(payload);
		
	}

	@Override
	protected final OutgoingMessage createMessage() {
		return new OutgoingMessage(MessageCommands.NOTIFICATION_DISMISS, payload);
	}
	
}
