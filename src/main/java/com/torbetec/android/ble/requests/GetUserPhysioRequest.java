/*
 * Builds a payload-less GET_USER_PHYSIO message; sending and waiting are left to the inherited
 * Request methods.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

public class GetUserPhysioRequest extends Request {
	@Override
	protected final OutgoingMessage createMessage() {
		return new OutgoingMessage(MessageCommands.GET_USER_PHYSIO, null);
	}
}
