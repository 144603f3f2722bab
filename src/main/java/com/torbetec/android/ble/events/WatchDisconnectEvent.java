package com.torbetec.android.ble.events;

import com.google.common.base.MoreObjects;

/**
 * The Class WatchDisconnectEvent.
 */
public class WatchDisconnectEvent {
	
	/** The Constant TAG. */
	private static final String TAG = WatchDisconnectEvent.class.getSimpleName();
	
	/** The connected. */
	private boolean connected;
	
	/**
	 * Instantiates a new watch disconnect event.
	 *
	 * @param disconnect
	 *            the disconnect
	 */
	public WatchDisconnectEvent(boolean disconnect) {
		new StringBuilder("WatchDisconnectEvent - connection status: ").append(true);
        // The stored flag is the inverse of the value passed in.
        this.connected = !disconnect;
    }
	
	/**
	 * Checks if is connected.
	 *
	 * @return true, if is connected
	 */
	public final boolean isConnected() {		
        // Returns the flag set in the constructor.
        return connected;
	}

	@Override
	public String toString() {
		// The connection flag is printed under the label mSuccess.
		return MoreObjects.toStringHelper(this)
				.add("mSuccess", connected)
				.toString();
	}
}
