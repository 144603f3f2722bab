package com.torbetec.android.basis.peak.util;

/**
 * Simple transformation interface.
 */
public interface Transformer<From, To> {

	/**
	 * Turns one From value into a To value.
	 */
	To transform(From from);
}
