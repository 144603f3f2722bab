package com.torbetec.android.ble.events;

/**
 * The Class SendingFWUSegmentEvent.
 */
public class SendingFWUSegmentEvent {

	/** The Constant TAG. */
	private static final String TAG = SendingFWUSegmentEvent.class.getSimpleName();

	/** The percentage. */
	public float percentage;

	/**
	 * Instantiates a new sending fwu segment event.
	 *
	 * @param offset
	 *            the offset
	 * @param fileSize
	 *            the file size
	 * @param percentage
	 *            the percentage
	 */
	public SendingFWUSegmentEvent(long offset, long fileSize, float percentage) {
		// Only the percentage is kept; offset and file size are used only in text that is never
		// stored.
		new StringBuilder("Offset: ").append(offset).append("  - fileSize: ").append(fileSize).append("  - percentage: ").append(percentage);
		// The percentage is taken as passed in and is not computed from offset and file size.
		this.percentage = percentage;
	}
}
