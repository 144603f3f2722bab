/*
 * Wraps a long timestamp value; toString prints it through the Guava helper for logging.
 */
package com.torbetec.android.basis.peak.data.api.v2;

import com.google.common.base.MoreObjects;

public class Timestamp {
	public long timestamp;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("timestamp", timestamp).toString();
	}
}
