package com.torbetec.android.ble.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Class UserFeedbackRequestData.
 * @see com.torbetec.android.ble.data.BGData
 */
public class UserFeedbackRequestData extends BGData {
	/**
	 * Constructs the underlying BGData object without a payload.
	 */
	protected UserFeedbackRequestData() {
		super(null);
	}

	/**
	 * Checks if is valid.
	 * @see BGData#isValid()
	 */
	@Override
	public final boolean isValid() {
		// A feedback payload is exactly seven bytes.
		return payload.length == 7;
	}

	/**
	 * Gets the feedback value.
	 *
	 * @return the feedback value
	 */
	public final int getFeedbackValue() {
		// The value is the little-endian short at offsets 4 and 5, sign-extended into an int.
		ByteBuffer buf = ByteBuffer.wrap(payload, 4, 2);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf.getShort();
	}
}
