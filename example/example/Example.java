/*
 * The example: plays the host's and the console's part inside the started framework, calls the
 * jobs of the core bundle and prints what they give.
 */
package example;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkUtil;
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
			benchmarksAfterRestart();
			return;
		}
		bundleStart();
		benchmarks();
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

	private void benchmarks() throws Exception {
		System.out.println("--- J2 benchmarks (example.benchmark=" + System.getProperty("example.benchmark") + ")");
		final BenchmarkUtil bench = new BenchmarkUtil(bc, "example");
		final Runnable nested = () -> {
			bench.begin("outer");
			bench.begin("inner", "arg", Thread.currentThread().getName());
			sleep(20);
			bench.end("inner");
			bench.end("outer");
		};
		final Thread other = new Thread(nested, "other");
		other.start();
		nested.run();
		other.join();
		bench.measureNow("example", "after both threads");
		System.out.println(bench);
		bench.reset();
		System.out.println("after reset (not resetable): " + bench);
		for (ServiceReference<BenchmarkCollector> ref : bc.getServiceReferences(BenchmarkCollector.class, null)) {
			final BenchmarkCollector collector = bc.getService(ref);
			System.out.println("collector service " + collector.getName() + ": enabled " + collector.isEnabled()
					+ ", persistent " + collector.isPersistent() + ", resetable " + collector.isResetable()
					+ ", entries " + collector.getBenchmarkEntries().length + ", measurements "
					+ collector.getMeasurementsEntries().length);
			collector.setResetable(true);
		}
		bench.close();
		final BenchmarkUtil again = new BenchmarkUtil(bc, "example");
		System.out.println("second instance, resetable " + again.getCollector().isResetable() + ": " + again);
		again.close();
		final BenchmarkUtil unset = new BenchmarkUtil(bc, "unset");
		System.out.println("unset.benchmark not set: enabled " + unset.isEnabled() + ", begin " + unset.begin("x")
				+ ", " + unset);
		unset.close();
	}

	private void benchmarksAfterRestart() {
		System.out.println("--- J2 benchmarks after restart");
		final BenchmarkUtil bench = new BenchmarkUtil(bc, "example");
		System.out.println("read back: " + bench);
		bench.reset();
		System.out.println("after reset (resetable): " + bench);
		bench.close();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
