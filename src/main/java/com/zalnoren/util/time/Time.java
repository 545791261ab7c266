package com.zalnoren.util.time;

/**
 * Time source of the utilities.
 */
public final class Time {

	private Time() {
	}

	/**
	 * Returns the current time.
	 *
	 * @return the current time in milliseconds
	 */
	public static long getTick() {
		return System.currentTimeMillis();
	}
}
