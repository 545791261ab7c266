package com.zalnoren.mbs.framework.access;

/**
 * Access to the framework this library runs in, offered by the framework as a service.
 */
public interface FrameworkAccess {

	/**
	 * Runs the framework's trigger for a module.
	 *
	 * @param module the module to trigger
	 */
	public void trigger(String module);

	/**
	 * Writes a line to the framework's log.
	 *
	 * @param msg the line
	 * @param flag the framework's flag for the line
	 */
	public void log(String msg, boolean flag);
}
