/*
 * Starts real shell processes through MonitoredProcess and TerminalMonitoredProcess. The callback
 * records what it reports into lists that are safe to fill from other threads. The terminal tests
 * consume the opening lines with skipLines, write a line, take the line that answers it, then wait
 * for the exit code and check everything the callback saw. The other tests cover waiting past an
 * exit, destroy while the process is still running, and a command that cannot start.
 */
package com.zalnoren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

/**
 * Runs inside the framework: OS processes started through Runtime.exec, as no
 * MonitoredRuntimeService is registered.
 */
public class ProcessTest {

	/**
	 * One list per stream, while close and hang events share a list and are told apart by their
	 * tags.
	 */
	private final List<String> out = new CopyOnWriteArrayList<String>();
	private final List<String> err = new CopyOnWriteArrayList<String>();
	private final List<String> closed = new CopyOnWriteArrayList<String>();

	private final TerminalMonitoredProcessCallback callback = new TerminalMonitoredProcessCallback() {
		public void onOutLine(String line, TerminalMonitoredProcess process) {
			out.add(line);
		}

		public void onErrLine(String line, TerminalMonitoredProcess process) {
			err.add(line);
		}

		public void onClose(MonitoredProcess process) {
			closed.add("close");
		}

		public void onCloseHang(MonitoredProcess process) {
			closed.add("hang");
		}
	};

	@Test
	public void aTerminalProcessAnswersWritesAndReportsItsLinesAndExit() throws Exception {
		final TerminalMonitoredProcess p = new TerminalMonitoredProcess(new String[] { "sh", "-c",
				"printf 'a\\r\\nb\\n'; while read l; do echo \"got $l\"; echo \"warn $l\" >&2; [ \"$l\" = quit ] && exit 3; done" },
				20, false, callback);
		// Consumes the opening lines, and the \r before the first \n is stripped from a.
		p.skipLines(300);
		assertEquals(Arrays.asList("a", "b"), out);
		// write returns the first output line that follows it, waiting within the given limit.
		assertEquals("got hi", p.write("hi\n", 300));
		p.write("quit\n");
		// The script exits with 3 on quit, and waitFor returns that code.
		assertEquals(3, p.waitFor(3000));
		assertEquals(Arrays.asList("a", "b", "got hi", "got quit"), out);
		assertEquals(Arrays.asList("warn hi", "warn quit"), err);
		assertEquals(Arrays.asList("close"), closed);
		assertFalse(p.isRunning());
		try {
			p.getInputStream();
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("not allowed", e.getMessage());
		}
	}

	@Test
	public void emptyLinesAreKeptAndLinesAfterAnAnsweredWriteAreNotHeldBack() throws Exception {
		final TerminalMonitoredProcess p = new TerminalMonitoredProcess(new String[] { "sh", "-c",
				"printf 'a\\n\\nb\\n'; read l; echo \"got $l\"; sleep 0.3; for i in 1 2 3 4 5 6 7 8; do echo $i; done" },
				20, false, callback);
		p.skipLines(300);
		// The empty line between a and b is reported as an empty string.
		assertEquals(Arrays.asList("a", "", "b"), out);
		assertEquals("got hi", p.write("hi\n", 300));
		assertEquals(0, p.waitFor(3000));
		// All eight lines printed after the sleep reach the callback before waitFor returns.
		assertEquals(Arrays.asList("a", "", "b", "got hi", "1", "2", "3", "4", "5", "6", "7", "8"), out);
	}

	@Test
	public void anExitInTheLastPeriodIsSeenAndDestroyDoesNotWaitOutItsTime() throws Exception {
		assertEquals("MonitoredProcess[name=x, running=false]", new MonitoredProcess(new String[] { "x" }, 20, false).toString());
		// The process ends after 0.1 s, inside the wait, and its exit code 0 is returned.
		assertEquals(0, new MonitoredProcess(new String[] { "sh", "-c", "sleep 0.1" }, 20, false, null).waitFor(300, 300, 1000));
		final MonitoredProcess p = new MonitoredProcess(new String[] { "sleep", "60" }, 20, false, null);
		final long start = System.currentTimeMillis();
		// destroy of a process that ends quickly returns well before its 3000 limit.
		p.destroy(3000);
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void aProcessStillRunningAfterTheWaitIsDestroyed() throws Exception {
		final MonitoredProcess p = new MonitoredProcess(new String[] { "sleep", "60" }, 20, false, callback);
		// Integer.MIN_VALUE from waitFor means the process was still running when the wait ended.
		assertEquals(Integer.MIN_VALUE, p.waitFor(300));
		assertTrue(p.isRunning());
		// 143 is 128 plus 15, the SIGTERM number, which is the usual exit code of a process
		// terminated by that signal.
		assertEquals(143, p.destroy(1000));
		assertFalse(p.isRunning());
		assertEquals(Arrays.asList("close"), closed);
	}

	@Test(expected = IOException.class)
	public void aCommandThatCannotStartFails() throws Exception {
		// A missing executable makes the constructor throw IOException.
		new MonitoredProcess(new String[] { "/nonexistent/command" }, 20, false, callback);
	}
}
