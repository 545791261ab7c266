/*
 * The start command: runs Apache Felix with the compendium bundles of target/bundles, the host
 * stand-ins, this bundle and the example bundle, whose activator calls the jobs and prints what
 * they give. The framework is then started a second time on the same storage, as after a restart.
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the framework with the bundles.
 */
public final class Launcher {

	/** The jars built by the project: this bundle's, and with a suffix the other bundles'. */
	public static final String JAR = "target/com.zalnoren.mbs.core.api-1.0.0";

	private Launcher() {
	}

	/**
	 * Starts a framework with the compendium bundles, the host stand-ins, the core bundle and the
	 * given bundles, started in that order.
	 *
	 * @param storage the storage directory of the framework
	 * @param clean whether the storage is cleaned first
	 * @param config further framework properties
	 * @param jars further bundles
	 * @return the started framework
	 * @throws Exception if the framework or a bundle fails to start
	 */
	public static Framework start(String storage, boolean clean, Map<String, String> config, String... jars)
			throws Exception {
		final Map<String, String> props = new HashMap<String, String>(config);
		props.put(Constants.FRAMEWORK_STORAGE, storage);
		// the Log service keeps entries of every level, so that its reader shows what was logged
		props.put("org.osgi.service.log.admin.loglevel", "DEBUG");
		props.put("org.apache.felix.log.storeDebug", "true");
		if (clean) {
			props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		}
		final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
		framework.start();
		final List<String> locations = new ArrayList<String>();
		final File[] host = new File("target/bundles").listFiles();
		Arrays.sort(host);
		for (File f : host) {
			locations.add(f.getPath());
		}
		locations.add(JAR + "-stubs.jar");
		locations.add(JAR + ".jar");
		locations.addAll(Arrays.asList(jars));
		final List<Bundle> bundles = new ArrayList<Bundle>();
		for (String location : locations) {
			bundles.add(framework.getBundleContext().installBundle(new File(location).toURI().toString()));
		}
		for (Bundle b : bundles) {
			b.start();
		}
		return framework;
	}

	/**
	 * Runs the example twice, the second time on the storage of the first.
	 *
	 * @param args not used
	 * @throws Exception if the framework fails
	 */
	public static void main(String[] args) throws Exception {
		for (String run : new String[] { "first", "restart" }) {
			System.out.println("=== framework start (" + run + ")");
			final Map<String, String> config = new HashMap<String, String>();
			config.put("example.run", run);
			final Framework framework = start("target/example-storage", run.equals("first"), config,
					JAR + "-example.jar");
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
