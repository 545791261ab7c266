/*
 * Checks Log and ManagedLog from the tests bundle by reading two outputs: what was printed on
 * System.out, captured with BundleStartTest.printed, and what reached the LogReaderService from
 * this bundle. Log filters messages by two thresholds, one for the log service and one for the
 * console. ManagedLog turns module flags from a configuration into levels keyed by the numbers in
 * its mapping. It takes that configuration from Config Admin when it has a context, or directly
 * through updated. The last test checks the maps that OSGiBundlePropertiesHelper builds from a
 * bundle, a service reference and an exception.
 */
package com.zalnoren.tests;

import static com.zalnoren.tests.BundleStartTest.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.osgievents.OSGiBundlePropertiesHelper;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.ManagedLog;

/**
 * Runs inside the framework: Log and ManagedLog of the tests bundle, and the bundle properties
 * helper.
 */
public class LogTest {

	private final BundleContext bc = FrameworkUtil.getBundle(LogTest.class).getBundleContext();

	/**
	 * Returns the messages of entries that come from this bundle, in the order the reader gives
	 * them.
	 */
	private List<String> logged() {
		final LogReaderService reader = bc.getService(bc.getServiceReference(LogReaderService.class));
		final List<String> messages = new ArrayList<String>();
		for (Enumeration<LogEntry> e = reader.getLog(); e.hasMoreElements();) {
			final LogEntry entry = e.nextElement();
			if (entry.getBundle().equals(bc.getBundle())) {
				messages.add(entry.getMessage());
			}
		}
		return messages;
	}

	/**
	 * Module 1 is named NET and module 2 DB; these names are the configuration keys that
	 * ManagedLog reads.
	 */
	private static HashIntObjNS netAndDb() {
		final HashIntObjNS mapping = new HashIntObjNS();
		mapping.put(1, "NET");
		mapping.put(2, "DB");
		return mapping;
	}

	@Test
	public void debugPropertyWinsOverLevelAndPrintOnConsoleCopiesTheLevel() {
		// Both defaults come out as DEBUG from the system properties that FrameworkTest sets
		// before launch.
		assertEquals(Log.DEBUG, Log.DEFAULT_LOG_LEVEL);
		assertEquals(Log.DEBUG, Log.DEFAULT_PRINT_LEVEL);
	}

	@Test
	public void messagesReachTheLogServiceByLogLevelAndTheConsoleByPrintLevel() {
		final Log log = new Log(LogTest.class);
		log.setLogLevel(Log.INFO);
		log.setPrintLevel(Log.WARN);
		// With a print level of WARN and a log level of INFO, error and warning are printed, info
		// only reaches the log service, and debug reaches neither.
		final String out = printed(() -> {
			log.error("e1", null);
			log.warning("w1", null);
			log.info("i1");
			log.debug("d1", null);
		});
		assertTrue(out, out.contains("e1") && out.contains("w1"));
		assertFalse(out, out.contains("i1"));
		assertTrue(logged().containsAll(Arrays.asList("e1", "w1", "i1")));
		assertFalse(logged().contains("d1"));
		log.close();
		// After close, nothing is printed.
		assertEquals("", printed(() -> log.error("closed", null)));
	}

	@Test
	public void measurementsArePrintedThroughFrameworkAccess() {
		final Log log = new Log(LogTest.class);
		log.setMeasurements(true);
		log.begin("step");
		assertTrue(log.end("step") >= 0);
		// Ending a name that was never begun returns -1.
		assertEquals(-1, log.end("not begun"));
		final String out = printed(log::printMeasurements);
		// printMeasurements goes through FrameworkAccess, logging at DEBUG with this bundle's id.
		assertTrue(out, out.contains("[FrameworkAccess stand-in] log DEBUG " + bc.getBundle().getBundleId()));
		assertTrue(out, out.contains("step: count = 1"));
	}

	@Test
	public void faultsAreLabelledByActionAndHandedToTheFaultManager() {
		final Log log = new Log(LogTest.class);
		// Action 3 is labelled OS_RESTART, and the fault manager's line joins the message and the
		// exception with no separator.
		String out = printed(() -> log.fault(3, "disk", new IOException("full")));
		assertTrue(out, out.contains("[OS_RESTART FAULT] disk"));
		assertTrue(out, out.contains("[FaultManager stand-in] fault 3: diskjava.io.IOException: full"));
		out = printed(() -> log.fault(9, "odd", null));
		// An action number with no label falls back to FAULT#<n>.
		assertTrue(out, out.contains("[FAULT#9]odd"));
	}

	@Test
	public void managedLogFollowsItsConfigurationThroughConfigAdmin() throws Exception {
		// Created with the pid "tests.log", so the configuration of that pid updated below reaches
		// it.
		final ManagedLog log = new ManagedLog(bc, netAndDb(), "tests.log", null);
		final Configuration config = bc.getService(bc.getServiceReference(ConfigurationAdmin.class))
				.getConfiguration("tests.log", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(ManagedLog.DEBUG_PROP, Boolean.TRUE);
		props.put("NET", Boolean.TRUE);
		config.update(props);
		// Config Admin delivers updates asynchronously, so this polls up to 50 times at 100 ms,
		// about five seconds in all.
		for (int i = 0; i < 50 && !log.getDebug(); i++) {
			Thread.sleep(100);
		}
		assertTrue(log.getLevel(1));
		assertFalse(log.getLevel(2));
		// A module 1 message prints with its prefix and module name on separate lines, while
		// module 2 stays silent because DB was not set.
		assertTrue(printed(() -> log.logDebug("P", 1, "net", null)).contains("[P]\n[NET]\nnet"));
		assertEquals("", printed(() -> log.logDebug("P", 2, "db", null)));
		config.delete();
		log.close();
	}

	@Test
	public void moduleBitsNeedTheDebugBitAndEachUpdateReplacesThem() throws Exception {
		// With a null context, updated is called directly instead of going through Config Admin.
		final ManagedLog log = new ManagedLog(null, netAndDb(), "tests.mask", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("NET", Boolean.TRUE);
		log.updated(props);
		// NET alone has no effect without the debug property.
		assertFalse(log.getLevel(1));
		props.clear();
		props.put(ManagedLog.DEBUG_PROP, Boolean.TRUE);
		props.put("DB", Boolean.TRUE);
		log.updated(props);
		// The second update replaced the first, so NET is off even though it was set before.
		assertFalse(log.getLevel(1));
		assertTrue(log.getLevel(2));
		// A null configuration turns debug off.
		log.updated(null);
		assertFalse(log.getDebug());
	}

	@Test
	public void mappingKeysOutside0To32AreRejectedWhenThereIsAPid() {
		// -1 and 33 lie just outside the accepted key range 0 to 32.
		for (int key : new int[] { -1, 33 }) {
			final HashIntObjNS mapping = new HashIntObjNS();
			mapping.put(key, "BAD");
			try {
				new ManagedLog(null, mapping, "tests.bad", null);
				throw new AssertionError(key + " accepted");
			} catch (IllegalArgumentException e) {
				assertEquals("There are wrong keys in the mapping", e.getMessage());
			}
			// With a null pid, the same mapping is accepted.
			new ManagedLog(null, mapping, null, null).close();
		}
	}

	@Test
	public void helperMapsBundleServiceReferenceAndException() {
		final Bundle core = FrameworkUtil.getBundle(Log.class);
		final Map<String, Object> bundle = OSGiBundlePropertiesHelper.getBundleProperties(core);
		assertEquals(core.getBundleId(), bundle.get("bundle.id"));
		assertEquals("com.zalnoren.mbs.core.api", bundle.get("bundle.symbolicName"));
		// An unsigned bundle gives an empty signer string.
		assertEquals("", bundle.get("bundle.signer"));
		final ServiceRegistration<Runnable> reg = bc.registerService(Runnable.class, () -> {
		}, new Hashtable<String, Object>(Collections.singletonMap(Constants.SERVICE_PID, "tests.pid")));
		final Map<String, Object> service = OSGiBundlePropertiesHelper.fillProperties(new HashMap<String, Object>(),
				reg.getReference());
		// The properties were copied before unregistering, so the map still holds them.
		reg.unregister();
		assertEquals("tests.pid", service.get("service.pid"));
		assertArrayEquals(new String[] { Runnable.class.getName() }, (String[]) service.get("service.objectClass"));
		final Map<String, Object> exception = OSGiBundlePropertiesHelper.fillProperties(new HashMap<String, Object>(),
				new IOException());
		assertEquals("java.io.IOException", exception.get("exception.class"));
		// An exception with no message gives no message key.
		assertFalse(exception.containsKey("exception.message"));
	}
}
