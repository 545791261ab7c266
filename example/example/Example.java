/*
 * The example: plays the host's and the console's part inside the started framework, calls the
 * jobs of the core bundle and prints what they give.
 */
package example;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

import com.zalnoren.util.ref.Log;

/**
 * Runs the jobs when the framework starts it.
 */
public class Example implements BundleActivator {

	private BundleContext bc;

	@Override
	public void start(BundleContext context) throws Exception {
		bc = context;
		if ("restart".equals(bc.getProperty("example.run"))) {
			return;
		}
		bundleStart();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void bundleStart() {
		System.out.println("--- J1 bundle start");
		final Bundle b = FrameworkUtil.getBundle(Log.class);
		System.out.println(b.getSymbolicName() + " " + b.getVersion() + " state "
				+ (b.getState() == Bundle.ACTIVE ? "ACTIVE" : String.valueOf(b.getState())));
		for (BundleCapability c : b.adapt(BundleWiring.class).getCapabilities("osgi.wiring.package")) {
			System.out.println("  exports " + c.getAttributes().get("osgi.wiring.package") + " "
					+ c.getAttributes().get("version"));
		}
		// reaches the host stand-ins only when the activator handed its context to Log
		final Log log = new Log(Example.class);
		log.fault(1, "example fault", null);
		log.trigger("example");
	}
}
