/*
 * Checks BenchmarkUtil against a collector chosen by name, with each test switching its own name
 * on through a "<name>.benchmark" system property before it builds the util. Events go from begin
 * and end calls into the collector, which is also registered as a service. A second util built
 * with the same name after close reads back what the first one left behind. The @After method
 * clears every property the tests set, so one test's flags cannot switch on a benchmark in a later
 * test run in the same JVM.
 */
package com.zalnoren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkUtil;

/**
 * Runs inside the framework: benchmarks of the tests bundle, kept in the core bundle's data area.
 */
public class BenchmarkTest {

	/**
	 * The tests bundle's own context, used both to build each BenchmarkUtil and to look up the
	 * collector services.
	 */
	private final BundleContext bc = FrameworkUtil.getBundle(BenchmarkTest.class).getBundleContext();

	@After
	public void clearProperties() {
		System.clearProperty("system.benchmark");
		// This list must name every benchmark a test enables, or a leftover "<name>.benchmark"
		// stays set for later tests.
		for (String name : new String[] { "job", "stored", "reset", "order" }) {
			System.clearProperty(name + ".benchmark");
		}
	}

	/**
	 * Linear search by name that returns null when no entry matches, so an assertion on a missing
	 * entry fails with a NullPointerException rather than a message.
	 */
	private static BenchmarkEntry entry(BenchmarkCollector collector, String name) {
		for (BenchmarkEntry e : collector.getBenchmarkEntries()) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void nestedEventsInTwoThreadsAreCountedServedAndReadBack() throws Exception {
		System.setProperty("job.benchmark", "true");
		final BenchmarkUtil bench = new BenchmarkUtil(bc, "job");
		// Both threads run the same nesting with explicit times 5 and 12, so each inner duration
		// is 12 - 5 = 7 and the merged maximum is exactly 7 whatever the scheduling.
		final Runnable nested = () -> {
			bench.begin("outer");
			bench.begin("inner", 5L);
			bench.end("inner", 12L);
			bench.end("outer");
		};
		final Thread other = new Thread(nested);
		other.start();
		// Runs on the test thread while the other thread may be inside the same nesting; the
		// counts of 2 below show that both runs were recorded.
		nested.run();
		other.join();
		bench.measureNow("module", "text");
		assertTrue(bench.toString(), bench.toString().contains("inner~=7.0"));
		assertTrue(bench.toString(), bench.toString().contains("module/"));
		BenchmarkCollector served = null;
		// Several collectors may be registered, so the one named "job" is picked; if more than one
		// matches, the last wins.
		for (ServiceReference<BenchmarkCollector> ref : bc.getServiceReferences(BenchmarkCollector.class, null)) {
			if ("job".equals(bc.getService(ref).getName())) {
				served = bc.getService(ref);
			}
		}
		assertEquals(2, entry(served, "outer").getCount());
		// The first util is closed before the second is built with the same name, so the counts
		// checked next come from what it left behind.
		bench.close();

		final BenchmarkUtil again = new BenchmarkUtil(bc, "job");
		assertEquals(2, entry(again.getCollector(), "inner").getCount());
		assertEquals(7, entry(again.getCollector(), "inner").getMaxDuration());
		// The single measureNow call is the only measurement entry.
		assertEquals(1, again.getCollector().getMeasurementsEntries().length);
		again.close();
	}

	@Test
	public void storedFlagWinsOverPropertiesAndSystemBenchmarkEnablesTheRest() {
		System.setProperty("system.benchmark", "true");
		final BenchmarkUtil stored = new BenchmarkUtil(bc, "stored");
		assertTrue(stored.isEnabled());
		// Disabling on the collector survives close, so the later util stays disabled even though
		// "stored.benchmark" is now true.
		stored.getCollector().setEnabled(false);
		stored.close();
		System.setProperty("stored.benchmark", "true");
		final BenchmarkUtil later = new BenchmarkUtil(bc, "stored");
		assertFalse(later.isEnabled());
		// A disabled util's begin returns -1.
		assertEquals(-1, later.begin("x"));
		later.close();
	}

	@Test
	public void resetClearsOnlyWhenResetableAndDropsStoredEntries() {
		System.setProperty("reset.benchmark", "true");
		final BenchmarkUtil bench = new BenchmarkUtil(bc, "reset");
		bench.begin("a", 1L);
		bench.end("a", 3L);
		// Before setResetable(true), reset leaves the count at 1.
		bench.reset();
		assertEquals(1, entry(bench.getCollector(), "a").getCount());
		bench.getCollector().setResetable(true);
		bench.reset();
		assertEquals(0, entry(bench.getCollector(), "a").getCount());
		bench.close();
		final BenchmarkUtil again = new BenchmarkUtil(bc, "reset");
		// After the reset, close leaves no entries, so the reopened collector starts empty.
		assertEquals(0, again.getCollector().getBenchmarkEntries().length);
		again.close();
	}

	@Test
	public void endOfAnEventThatIsNotOnTopFails() {
		System.setProperty("order.benchmark", "true");
		final BenchmarkUtil bench = new BenchmarkUtil(bc, "order");
		bench.begin("a");
		bench.begin("b");
		try {
			// Ending "a" while "b" is on top throws, and the finally block closes the util even
			// when an assertion fails.
			bench.end("a");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("The current stack element is not a but b", e.getMessage());
		} finally {
			bench.close();
		}
	}
}
