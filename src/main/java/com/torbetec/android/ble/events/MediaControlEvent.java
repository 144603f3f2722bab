package com.torbetec.android.ble.events;

/**
 * The Class MediaControlEvent.
 */
public class MediaControlEvent {

	/** The Constant TAG. */
	private static final String TAG = MediaControlEvent.class.getSimpleName();

	/** The m command. */
	private byte mCommand;

	/**
	 * Instantiates a new media control event.
	 *
	 * @param c
	 *            the c
	 */
	public MediaControlEvent(byte c) {
		// The built text is never stored or logged; only the command is kept.
		new StringBuilder("Media Control Data - Command: ").append(c);
		mCommand = c;
	}

	/**
	 * Gets the command.
	 *
	 * @return the command
	 */
	public final byte getCommand() {
		// Returns the raw command byte as passed in.
		return mCommand;
	}

	@Override
	public String toString() {
		// The command is printed as a signed byte value.
		return "MediaControlEvent{" +
				"mCommand=" + mCommand +
				'}';
	}
}
