/*
 * Hierarchical logger for MIDP. Named loggers live in one shared static table, and a dotted name
 * inherits its level from its nearest registered prefix or from the root. Messages that pass the
 * level check are printed to the console, appended to a file created on first use through the file
 * connection API, or both. getLogger creates and registers loggers, getParent caches the resolved
 * ancestor, and isLoggable walks that parent chain to the first logger with a level set. The
 * static output switches, including thread and timestamp prefixes, all start off.
 */
package com.siemens.ct.util.midp.logging;

import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Logger {
	private static Hashtable loggers;
	private static boolean printToConsole;
	private static boolean writeToFile;
	private static boolean includeThread;
	private static boolean includeTimestamp;
	private static Logger root;
	private String logFileUrl;
	private FileConnection logFile;
	private OutputStream outputStream;
	private StringBuffer buffer;
	private long startTime;
	private LogLevel level;
	private String name;
	private Logger parent;
	/**
	 * Table size when parent was last set; a mismatch makes getParent resolve the ancestor again.
	 */
	private int parentCount;
	private int indent;

	static {
		Logger.loggers = new Hashtable();
		Logger.printToConsole = false;
		Logger.writeToFile = false;
		Logger.includeThread = false;
		Logger.includeTimestamp = false;
		// The root is registered under the empty name, has no parent and starts at WARNING, so
		// loggers without a level of their own inherit it.
		Logger.root = new Logger("");
		Logger.loggers.put("", Logger.root);
		Logger.root.setParent(null);
		Logger.root.setLevel(LogLevel.WARNING);
	}

	private Logger(final String aName) {
		logFileUrl = "file:///fs/";
		logFile = null;
		outputStream = null;
		buffer = null;
		indent = 0;
		name = aName;
		startTime = System.currentTimeMillis();
	}

	// walks up the dotted name until a registered logger is found, falling back to the root
	private Logger findAncestor(String aName) {
		// Empty or null names yield null, which is what ends the parent chain at the root.
		if (aName == null || aName.length() == 0) {
			return null;
		}
		Logger logger;
		synchronized (Logger.loggers) {
			while (true) {
				final int idx = aName.lastIndexOf('.');
				if (idx < 0) {
					logger = Logger.root;
					break;
				}
				aName = aName.substring(0, idx);
				// Example: for "a.b.c" it tries "a.b", then "a", and returns the root once no dot
				// remains.
				if ((logger = (Logger) Logger.loggers.get(aName)) != null) {
					break;
				}
			}
		}
		return logger;
	}

	public final void fine(final String msg) {
		this.log(LogLevel.FINE, msg);
	}

	public final LogLevel getLevel() {
		return level;
	}

	public static final synchronized Logger getLogger(final String name) {
		Logger logger;
		// Names are unique: a second call with the same name returns the same instance, and the
		// class lock serialises creation.
		if ((logger = (Logger) Logger.loggers.get(name)) == null) {
			logger = new Logger(name);
			Logger.loggers.put(name, logger);
		}
		return logger;
	}

	public final Logger getParent() {
		// the cached parent is resolved again whenever loggers were added since the last lookup
		if (Logger.loggers.size() != parentCount) {
			this.setParent(this.findAncestor(name));
		}
		return parent;
	}

	public final boolean isLoggable(final LogLevel aLevel) {
		if (aLevel == null) {
			return false;
		}
		// Only the nearest logger with a non-null level decides; at INFO (2), WARNING (3) passes
		// and FINE (1) does not.
		for (Logger logger = this; logger != null; logger = logger.getParent()) {
			LogLevel currentLevel;
			if ((currentLevel = logger.getLevel()) != null) {
				if (currentLevel == LogLevel.OFF) {
					return false;
				}
				if (aLevel.getLevel() >= currentLevel.getLevel()) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public final void log(final LogLevel aLevel, final String message) {
		this.log(aLevel, message, null);
	}

	public final void log(LogLevel aLevel, String message, final Throwable thrown) {
		if (aLevel == null) {
			// A null level is treated as FINE.
			aLevel = LogLevel.FINE;
		}
		if (!this.isLoggable(aLevel)) {
			return;
		}
		if (buffer == null) {
			buffer = new StringBuffer(5000);
		} else {
			buffer.delete(0, buffer.length());
		}
		if (thrown != null) {
			message = message + " " + thrown;
		}
		// Prefixes are added innermost first, so with every option on a line reads: elapsed ms,
		// free heap in brackets, level label, thread name, message, then the throwable.
		if (Logger.includeThread) {
			message = Thread.currentThread().getName() + " " + message;
		}
		message = aLevel + " " + message;
		message = " [ " + Runtime.getRuntime().freeMemory() + " ] " + message;
		if (Logger.includeTimestamp) {
			// Elapsed time counts from this logger's construction, not from application start.
			final long runningTime = System.currentTimeMillis() - startTime;
			message = runningTime + " " + message;
		}
		if (Logger.printToConsole) {
			System.out.println(message);
		}
		if (Logger.writeToFile) {
			// Indent tabs and the CRLF ending go only to the file, after the console line has been
			// printed.
			for (int i = 0; i < indent; ++i) {
				message = "\t" + message;
			}
			message += "\r\n";
			try {
				// On the first write the file is created at the base URL plus Log<current
				// millis>.txt, replacing any file of that name; the stream then stays open for
				// later messages.
				if (outputStream == null) {
					logFileUrl = logFileUrl + "Log" + System.currentTimeMillis() + ".txt";
					logFile = (FileConnection) Connector.open(logFileUrl);
					if (logFile.exists()) {
						logFile.delete();
					}
					logFile.create();
					outputStream = logFile.openOutputStream();
				}
				outputStream.write(message.getBytes());
			} catch (Exception e) {
				System.out.println("Error writing log to file: " + e);
			}
		}
	}

	public final void setLevel(final LogLevel aLevel) {
		level = aLevel;
	}

	public final void setParent(final Logger logger) {
		parent = logger;
		parentCount = Logger.loggers.size();
	}

}
