package com.torbetec.android.ble.events;

import com.google.common.base.MoreObjects;

/**
 * The watch has requested to dismiss a notification on the mobile device.
 */
public class OnDismissNotifRequestEvent {

	/** The m notification id. */
	private int mNotificationId;

	/**
	 * Instantiates a new on dismiss notif request event.
	 *
	 * @param notificationId
	 *            the notification id
	 */
	public OnDismissNotifRequestEvent(int notificationId) {
		// The id is kept as given so the matching notification can be looked up.
		mNotificationId = notificationId;
	}

	/**
	 * Gets the notification id.
	 *
	 * @return the notification id
	 */
	public final int getNotificationId() {
		// Returns the id of the notification to dismiss.
		return mNotificationId;
	}

	@Override
	public String toString() {
		// Only the notification id appears in the text.
		return MoreObjects.toStringHelper(this)
				.add("mNotificationId", mNotificationId)
				.toString();
	}
}
