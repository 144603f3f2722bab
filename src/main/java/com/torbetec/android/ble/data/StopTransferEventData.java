package com.torbetec.android.ble.data;

/**
 * Stop transfer event data.
 * @see com.torbetec.android.ble.data.BGData
 */
public class StopTransferEventData extends BGData {
	/**
	 * Constructs the underlying BGData object
	 *
	 * @param payload
     *         the payload
	 */
	public StopTransferEventData(byte[] payload) {
		super(payload);
	}

	/**
     * Checks if is valid.
     * @see com.torbetec.android.ble.data.BGData#isValid()
     */
	@Override
	public final boolean isValid() {
		// A stop transfer event carries exactly one status byte.
		return (payload != null && payload.length == 1);
	}

	/**
     * Gets the status.
     *
     * @return the status
     */
	public final Byte getStatus() {
		// Returns null instead of a status when the payload is not exactly one byte.
		return isValid() ? Byte.valueOf(payload[0]) : null;
	}
}
