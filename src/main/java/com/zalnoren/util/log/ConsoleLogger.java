/*
 * Formats each entry as one line, "[LEVEL] bundleId/module: msg", and prints it to standard
 * output, followed by the stack trace of any throwable. Entries at level 4 or higher are dropped
 * unless debug output is on.
 */
package com.zalnoren.util.log;

import java.io.PrintStream;

/**
 * Writes log entries to the console as they come.
 */
public class ConsoleLogger implements Logger {

	private static final String[] LEVELS = { "UNKNOWN", "ERROR", "WARNING", "INFO", "DEBUG" };

	private static final ConsoleLogger INSTANCE = new ConsoleLogger();

	private volatile boolean debugOn;

	ConsoleLogger() {
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return the console logger
	 */
	public static ConsoleLogger getInstance() {
		return INSTANCE;
	}

	@Override
	public void log(int level, int module, long bundleId, String msg, Throwable t) {
		if (level >= 4 && !debugOn) {
			return;
		}
		final PrintStream out = System.out;
		// A level outside 1 to 3 less than the table length gets the UNKNOWN label: level 7 prints
		// "[UNKNOWN]".
		final StringBuilder line = new StringBuilder().append('[')
				.append(level > 0 && level < LEVELS.length ? LEVELS[level] : LEVELS[0])
				.append("] ").append(bundleId);
		if (module >= 0) {
			line.append('/').append(module);
		}
		line.append(": ").append(msg);
		// Locking the stream keeps a message line and its stack trace together when several
		// threads log at once.
		synchronized (out) {
			out.println(line);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}

	@Override
	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}
}
