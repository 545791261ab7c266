/*
 * Checks what AsyncUtil is expected to do. Tasks run in submission order on one worker thread,
 * named by setThreadName, the given factory or the Thread default. A task that outlasts the
 * timeout is interrupted and passed to the callback, and every other task still runs exactly once.
 * Submitting before open or after close is rejected.
 */
package com.zalnoren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.zalnoren.util.concurrent.AsyncUtil;

/**
 * Runs inside the framework: tasks run one after another, hangs are cancelled and reported.
 */
public class AsyncTest {

	/**
	 * Tasks append to this list from the worker thread while the test thread reads it.
	 */
	private final List<String> ran = new CopyOnWriteArrayList<String>();

	/**
	 * Each record holds the thread name, so the thread that ran the task can be checked. The latch
	 * is counted down even after an interrupt, so the test's wait ends either way.
	 */
	private Runnable task(String name, long ms, CountDownLatch done) {
		return () -> {
			ran.add(name + "@" + Thread.currentThread().getName());
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				ran.add(name + " interrupted");
			}
			done.countDown();
		};
	}

	@Test
	public void tasksRunInSubmissionOrderOnOneNamedThread() throws Exception {
		final AsyncUtil async = new AsyncUtil(1000);
		async.setThreadName("worker");
		async.open();
		final CountDownLatch done = new CountDownLatch(3);
		for (String name : new String[] { "a", "b", "c" }) {
			assertTrue(async.executeAsyncTask(task(name, 20, done)));
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		async.close();
		assertEquals(Arrays.asList("a@worker", "b@worker", "c@worker"), ran);
	}

	@Test
	public void aHangingTaskIsCancelledReportedAndThePendingOnesRunOnce() throws Exception {
		final List<Runnable> hanged = new CopyOnWriteArrayList<Runnable>();
		// Timeout is 100 ms, the callback collects reported tasks, and the factory names every
		// thread "given".
		final AsyncUtil async = new AsyncUtil(100, 0, hanged::add, r -> new Thread(r, "given"));
		async.open();
		final CountDownLatch done = new CountDownLatch(4);
		// ends right at its interrupt, so the old worker may already take b when the reset comes
		final Runnable hanging = () -> {
			// This loop never sleeps, so only an interrupt from the timeout handling can end it.
			while (!Thread.currentThread().isInterrupted()) {
			}
			done.countDown();
		};
		async.executeAsyncTask(task("a", 0, done));
		async.executeAsyncTask(hanging);
		async.executeAsyncTask(task("b", 0, done));
		async.executeAsyncTask(task("c", 0, done));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		final CountDownLatch later = new CountDownLatch(1);
		// A task submitted after the hang must still run.
		async.executeAsyncTask(task("d", 0, later));
		assertTrue(later.await(5, TimeUnit.SECONDS));
		// The pause gives any duplicate run of a task time to show up before the counts are
		// checked.
		Thread.sleep(200);
		async.close();
		assertEquals(Arrays.asList(hanging), hanged);
		for (String name : new String[] { "a@given", "b@given", "c@given", "d@given" }) {
			// A count of exactly 1 catches tasks that were lost or run twice when the worker was
			// replaced.
			assertEquals(name + " in " + ran, 1, Collections.frequency(ran, name));
		}
	}

	@Test
	public void aRemovedFactoryLeavesThreadsADefaultName() throws Exception {
		final AsyncUtil async = new AsyncUtil(1000, 0, null, r -> new Thread(r, "given"));
		async.setThreadFactory(null);
		async.open();
		final CountDownLatch done = new CountDownLatch(1);
		assertTrue(async.executeAsyncTask(task("a", 0, done)));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		async.close();
		assertTrue(ran.toString(), ran.get(0).startsWith("a@Thread-"));
	}

	@Test
	public void closeInterruptsTheRunningTaskAndRejectsFurtherOnes() throws Exception {
		final AsyncUtil async = new AsyncUtil(10000);
		expect(IllegalStateException.class, () -> async.executeAsyncTask(task("unopened", 0, new CountDownLatch(1))));
		async.open();
		final CountDownLatch done = new CountDownLatch(1);
		async.executeAsyncTask(task("long", 10000, done));
		expect(IllegalArgumentException.class, () -> async.executeAsyncTask(null));
		Thread.sleep(100);
		async.close();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// With no name set, the worker thread is named "Async Util Thread".
		assertEquals(Arrays.asList("long@Async Util Thread", "long interrupted"), ran);
		expect(IllegalStateException.class, () -> async.executeAsyncTask(task("closed", 0, done)));
		expect(IllegalArgumentException.class, () -> new AsyncUtil(0));
		expect(IllegalArgumentException.class, () -> new AsyncUtil(1, -1));
	}

	/**
	 * Demands the exact exception class. The AssertionError from fail is not an Exception, so it
	 * passes through the catch.
	 */
	private static void expect(Class<? extends Exception> type, Runnable call) {
		try {
			call.run();
			fail("no " + type.getSimpleName());
		} catch (Exception e) {
			assertEquals(type, e.getClass());
		}
	}
}
