package com.torbetec.android.ble.events;

/**
 * User can unsubscribe from monitoring any incoming information regarding the currently playing media.
 */
public class MediaUnsubscribeEvent {

	/** The Constant TAG. */
	private static final String TAG = MediaUnsubscribeEvent.class.getSimpleName();
}
