/*
 * Ordered log levels compared by their numeric value: a message passes when its value reaches the
 * logger's level, and OFF, at 100, turns logging off outright. toString returns the name in
 * brackets.
 */
package com.siemens.ct.util.midp.logging;

public final class LogLevel {
	public static final LogLevel FINE = new LogLevel(1, "FINE");
	public static final LogLevel INFO = new LogLevel(2, "INFO");
	public static final LogLevel WARNING = new LogLevel(3, "WARNING");

	static {
		new LogLevel(4, "SEVERE");
	}

	public static final LogLevel OFF = new LogLevel(100, "OFF");
	private int level;
	private String label;

	private LogLevel(final int aLevel, final String aLabel) {
		level = aLevel;
		label = "[" + aLabel + "]";
	}

	public final int getLevel() {
		return level;
	}

	public final String toString() {
		return label;
	}
}
