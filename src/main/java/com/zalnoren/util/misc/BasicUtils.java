package com.zalnoren.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by the utilities.
 */
public final class BasicUtils {

	private BasicUtils() {
	}

	/**
	 * Returns the stack trace of a throwable as text.
	 *
	 * @param t the throwable
	 * @return its printed stack trace
	 */
	public static String getStackTrace(Throwable t) {
		final StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer, true));
		return writer.toString();
	}
}
