package com.torbetec.android.core;

import android.content.Context;

/**
 * Facade for Instrumentation services.
 */
public class Instrumentation {

	private static String tag = Instrumentation.class.getSimpleName();

	private static boolean initialized = false;
	private static boolean reportingEnabled = false;

	private static Context context;

	/**
	 * Users need to init this class for the instrumentation services.
	 * 
	 * @param context
	 *            App context
	 * @param remoteLoggingEnabled
	 *            not used
	 * @param debug
	 *            not used
	 */
	public static void init(Context context, boolean remoteLoggingEnabled,
			boolean debug) {

		// Stores the given context and sets the flags; a later call replaces the context and
		// leaves reporting off.
		Instrumentation.context = context;
		Instrumentation.initialized = true;
		Instrumentation.reportingEnabled = false;

	}

}
