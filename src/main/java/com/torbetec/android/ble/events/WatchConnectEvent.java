package com.torbetec.android.ble.events;

import com.google.common.base.MoreObjects;

/**
 * The Class WatchConnectEvent.
 */
public class WatchConnectEvent {
	
	/** The Constant TAG. */
	private static final String TAG = WatchConnectEvent.class.getSimpleName();
	
	/** The connected. */
	private boolean connected;
	
	/**
	 * Instantiates a new watch connect event.
	 *
	 * @param connect
	 *            the connect
	 */
	public WatchConnectEvent(boolean connect) {
		new StringBuilder("WatchConnectEvent - connection status: ").append(true);
        // The stored flag is the value passed in.
        this.connected = connect;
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
