package com.zalnoren.util.log;

/**
 * Output of log entries to the console.
 */
public interface Logger {

	/**
	 * Writes a log entry.
	 *
	 * @param level the OSGi log level of the entry (1 error .. 4 debug)
	 * @param module the module the entry comes from, or -1 for none
	 * @param bundleId the id of the bundle that logs
	 * @param msg the message
	 * @param t the exception of the entry, or null
	 */
	public void log(int level, int module, long bundleId, String msg, Throwable t);

	/**
	 * Sets whether debug entries are written.
	 *
	 * @param debugOn true to write debug entries
	 */
	public void setDebugOn(boolean debugOn);
}
