/*
 * Launches a framework with the tests bundle installed and checks the core bundle's state and
 * exports from outside. It then loads every other *Test class through the tests bundle and runs it
 * with JUnitCore, folding all failures into one assertion. Log settings go into system properties
 * before the launch. org.junit is added to the system packages, so the bundle's tests resolve
 * against the JUnit already on the class path. @AfterClass stops the framework and waits up to ten
 * seconds for it.
 */
package com.zalnoren.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;

import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestParser;

import example.Launcher;

/**
 * Starts Felix with the built bundle and runs the other test classes inside it, from the tests
 * bundle, so that they use the bundle as the framework joins it.
 */
public class FrameworkTest {

	/**
	 * Shared by every test in this class, and set once in startFramework.
	 */
	private static Framework framework;

	@BeforeClass
	public static void startFramework() throws Exception {
		// read once when Log loads in the framework: LogTest checks that debug wins over level 2
		// and that printOnConsole copies the resulting level over printLevel 1
		System.setProperty("mbs.util.ref.log.debug", "true");
		System.setProperty("mbs.util.ref.log.level", "2");
		System.setProperty("mbs.util.ref.log.printLevel", "1");
		System.setProperty("mbs.util.ref.log.printOnConsole", "true");
		framework = Launcher.start("target/test-storage", true,
				Collections.singletonMap(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.junit;version=4.13.2"),
				Launcher.JAR + "-tests.jar");
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Finds an installed bundle by symbolic name and fails the test if none matches.
	 */
	private static Bundle bundle(String bsn) {
		for (Bundle b : framework.getBundleContext().getBundles()) {
			if (bsn.equals(b.getSymbolicName())) {
				return b;
			}
		}
		throw new AssertionError(bsn + " not installed");
	}

	@Test
	public void coreBundleStartsAndExportsApiAtDeclaredVersions() {
		final Bundle core = bundle("com.zalnoren.mbs.core.api");
		assertEquals(Bundle.ACTIVE, core.getState());
		final Map<String, String> exports = new HashMap<String, String>();
		// Collects the package capabilities of the core bundle's wiring, mapping each package name
		// to its version string.
		for (BundleCapability c : core.adapt(BundleWiring.class).getCapabilities("osgi.wiring.package")) {
			exports.put((String) c.getAttributes().get("osgi.wiring.package"), c.getAttributes().get("version").toString());
		}
		assertEquals("2.4.1", exports.get("com.zalnoren.util.driver"));
		assertEquals("3.0.3", exports.get("com.zalnoren.util.xml"));
		assertEquals("1.2.6", exports.get("com.zalnoren.mbs.services.keyman"));
		assertTrue(exports.containsKey("com.zalnoren.util.ref"));
		// Implementation packages are not exported.
		assertFalse(exports.containsKey("com.zalnoren.mbs.impl.services.core"));
	}

	@Test
	public void aFilterMatchesWhenTheParserIsNotLoadedFromABundle() throws Exception {
		// here ManifestClause comes from the class path, so the filter is built with FrameworkUtil
		final Capability codec = ManifestParser.getCapabilities(ManifestParser.parse("Provide-Capability", "codec;codec=json"), null).get(0);
		assertTrue(ManifestClause.match(ManifestParser.getRequirements(
				ManifestParser.parse("Require-Capability", "codec;filter:=\"(codec=json)\""), null).get(0), codec));
	}

	@Test
	public void testsInsideFramework() throws Exception {
		final Bundle tests = bundle("com.zalnoren.tests");
		final StringBuilder failures = new StringBuilder();
		int run = 0;
		for (URL entry : Collections.list(tests.findEntries("com/zalnoren/tests", "*Test.class", false))) {
			// Turns an entry path such as /com/zalnoren/tests/LogTest.class into the class name
			// com.zalnoren.tests.LogTest.
			final String name = entry.getPath().substring(1).replace('/', '.').replace(".class", "");
			// Skipped because running this class inside the framework would call startFramework
			// again.
			if (name.equals(FrameworkTest.class.getName())) {
				continue;
			}
			// Loaded through the tests bundle so that the class runs against the framework's
			// bundles and services.
			final Result result = JUnitCore.runClasses(tests.loadClass(name));
			run += result.getRunCount();
			for (Failure f : result.getFailures()) {
				failures.append(f.getTestHeader()).append(": ").append(f.getTrace()).append('\n');
			}
		}
		System.out.println(run + " tests run inside the framework");
		// The message carries the header and trace of every failure.
		assertTrue(failures.toString(), failures.length() == 0);
	}
}
