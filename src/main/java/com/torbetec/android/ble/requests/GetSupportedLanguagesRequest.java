/*
 * Builds a GET_SUPPORTED_LANGUAGES message with no payload, to be sent through the inherited
 * sendAndWait or enqueue.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;

public class GetSupportedLanguagesRequest extends Request {
	@Override
	protected final OutgoingMessage createMessage() {
		return new OutgoingMessage(MessageCommands.GET_SUPPORTED_LANGUAGES, null);
	}
}
