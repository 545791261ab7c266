package com.zalnoren.mbs.impl.services.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.zalnoren.util.benchmark.BenchmarkStorage;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.ref.Log;

/**
 * Activator of the core API bundle: hands its context to the utilities that need the framework
 * and keeps it for the benchmark storage.
 */
public class Activator implements BundleActivator {

	private static volatile BundleContext context;

	@Override
	public void start(BundleContext bc) throws Exception {
		context = bc;
		Log.setBundleContext(bc);
		AnnotatedCommands.setBundleContext(bc);
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		AnnotatedCommands.setBundleContext(null);
		Log.setBundleContext(null);
		context = null;
	}

	/**
	 * Returns the storage of benchmark data, kept in the data area of the given bundle, or of the
	 * core bundle when none is given. Before the core bundle has started it stores nothing.
	 *
	 * @param unit the collector the storage is for
	 * @param bc the context whose data area holds the data, or null for the core bundle's
	 * @return the storage
	 */
	public static BenchmarkStorage getBenchmarkStorage(BenchmarkUnit unit, BundleContext bc) {
		return new DataFileBenchmarkStorage(bc != null ? bc : context);
	}
}
