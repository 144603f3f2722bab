/*
 * Packs a phone notification into a little-endian payload once, in the constructor, and
 * createMessage wraps that same byte array in a GENERIC_NOTIFICATION message on every send. The
 * layout is the id (4 bytes), the type (2 bytes) and the accept/reject flag (2 bytes), followed by
 * five null-terminated UTF-8 strings in a fixed order.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GenericNotificationRequest extends Request {
	public static enum Type {
		/**
		 * NONE is stored as the short -1, which putShort writes as the bytes FF FF.
		 */
		NONE(-1),
		SIMPLE_ALERT(0),
		EMAIL(1),
		NEWSFEED(2),
		INCOMING_CALL(3),
		MISSED_CALL(4),
		SMS(5),
		VOICEMAIL(6),
		CALENDAR(7),
		HIGH_PRIORITY_ALERT(8),
		INSTANT_MESSAGE(9),
		GENERIC_APP(16),
		HABITS(17);
		
		private short value;
		private Type(int val) {
			value = (short)val;
		}
		public final short getValue() {
			return value;
		}
	}
	
	private byte payload[];

	public GenericNotificationRequest(
			int notficationID, Type notificationType, String appName,
			String subject, String message, String incoming, String outgoing,
			boolean enableAcceptReject) {
		// 459 is the sum of the largest possible field sizes: 4 + 2 + 2 + 45 + 90 + 256 + 30 + 30.
		ByteBuffer bb = ByteBuffer.allocate(459);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(notficationID);
        bb.putShort(notificationType.getValue());
        if (enableAcceptReject) {
        	bb.putShort((short)1);
        } else {
        	bb.putShort((short)0);
        }
        bb.put(Request.toNullTerminated(appName, 45));
        bb.put(Request.toNullTerminated(subject, 90));
        bb.put(Request.toNullTerminated(message, 256));
        bb.put(Request.toNullTerminated(incoming, 30));
        bb.put(Request.toNullTerminated(outgoing, 30));
        
        // The array is cut to the bytes actually written, so each string takes its real length
        // rather than a fixed slot.
        byte[] tmpData = new byte[bb.position()];
        bb.flip();
        bb.get(tmpData);
        payload = tmpData;		
	}
	
	@Override
	protected final OutgoingMessage createMessage() {
		return new OutgoingMessage(MessageCommands.GENERIC_NOTIFICATION, payload);
	}
}
