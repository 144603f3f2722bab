package com.torbetec.android.ble.events;

/**
 * The watch has requested to answer a phone call.
 */
public class OnAnswerCallRequestEvent {

	/**
	 * Instantiates a new on answer call request event.
	 */
	public OnAnswerCallRequestEvent() {
	}
}
