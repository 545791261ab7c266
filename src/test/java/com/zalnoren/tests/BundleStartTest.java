package com.zalnoren.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.zalnoren.util.ref.Log;

/**
 * Runs inside the framework: the activator hands its context on at start and clears it at stop.
 */
public class BundleStartTest {

	/** Runs the action and returns what it printed on System.out. */
	static String printed(Runnable action) {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void activatorHandsContextOnAtStartAndClearsItAtStop() throws Exception {
		final Bundle core = FrameworkUtil.getBundle(Log.class);
		final Runnable fault = () -> new Log(BundleStartTest.class).fault(0, "start test", null);
		assertTrue(printed(fault).contains("[FaultManager stand-in] fault 0: start test"));
		core.stop();
		try {
			assertFalse(printed(fault).contains("stand-in"));
		} finally {
			core.start();
		}
		assertTrue(printed(fault).contains("[FaultManager stand-in] fault 0: start test"));
	}
}
