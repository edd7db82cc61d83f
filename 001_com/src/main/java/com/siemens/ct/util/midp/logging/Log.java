/*
 * Forwards FINE messages to the root logger, whose level it sets to INFO, only while enabled is
 * true.
 */
package com.siemens.ct.util.midp.logging;

public final class Log {
	private static Logger logger;
	static boolean enabled;

	static {
		Log.enabled = false;
		Log.logger = Logger.getLogger("");
		Log.logger.setLevel(LogLevel.INFO);
	}

	public static final void fine(final String msg) {
		if (Log.enabled) {
			Log.logger.fine(msg);
		}
	}
}
