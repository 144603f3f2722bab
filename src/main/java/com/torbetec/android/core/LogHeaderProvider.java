package com.torbetec.android.core;

/**
 * Log Header interface
 */
public interface LogHeaderProvider {

	/**
	 * Text added after the standard log header; null or empty adds nothing.
	 */
	public String getHeader();
}
