package com.torbetec.android.ble.events;

import com.google.common.base.MoreObjects;

/**
 * The Class FWUploadCompleteEvent.
 */
public class FWUploadCompleteEvent {
	/** The Constant TAG. */
	private static final String TAG = FWUploadCompleteEvent.class.getSimpleName();

	/** The m success. */
	private boolean mSuccess;

	/**
	 * Instantiates a new fWU complete event.
	 *
	 * @param success
	 *            the success
	 */
	public FWUploadCompleteEvent(boolean success) {
		// The built text is never stored or logged; only the flag is kept.
		new StringBuilder("FWU Upload Complete - complete status: ").append(success);
		mSuccess = success;
	}

	/**
	 * Checks if is success.
	 *
	 * @return true, if is success
	 */
	public final boolean isSuccess() {
		// Reports the upload status flag passed to the constructor.
		return mSuccess;
	}

	/**
	 * To string.
	 *
	 * @return the java.lang. string
	 */
	@Override
	public String toString() {
		// Only the success flag appears in the text.
		return MoreObjects.toStringHelper(this)
				.add("mSuccess", mSuccess)
				.toString();
	}
}
