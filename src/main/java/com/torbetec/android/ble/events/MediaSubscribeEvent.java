package com.torbetec.android.ble.events;

/**
 * The Class MediaSubscribeEvent.
 */
public class MediaSubscribeEvent {

	/** The Constant TAG. */
	private static final String TAG = MediaSubscribeEvent.class.getSimpleName();

	/** The m attribute. */
	private int mAttribute;

	/**
	 * Instantiates a new media subscribe event.
	 *
	 * @param a
	 *            the a
	 */
	public MediaSubscribeEvent(int a) {
		// The built text is never stored or logged; only the attribute is kept.
		new StringBuilder("Media Subscribe - media attrib: ").append(a);
		mAttribute = a;
	}

	/**
	 * Gets the attribute.
	 *
	 * @return the attribute
	 */
	public final int getAttribute() {
		// Returns the attribute exactly as passed in.
		return mAttribute;
	}
}
