package com.zalnoren.util.common;

/**
 * Creates the threads of the utilities.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Creates a new, not started thread.
	 *
	 * @param group the thread group, or null for the current one
	 * @param target the runnable the thread runs
	 * @param name the name of the thread, or null for a default one
	 * @return the new thread
	 */
	public static Thread createThread(ThreadGroup group, Runnable target, String name) {
		return (name != null) ? new Thread(group, target, name) : new Thread(group, target);
	}
}
