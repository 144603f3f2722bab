package com.torbetec.android.ble.events;

/**
 * The watch has requested to dismiss a phone call.
 */
public class OnDismissCallRequestEvent {

	/**
	 * Instantiates a new on dismiss call request event.
	 */
	public OnDismissCallRequestEvent() {
	}
}
