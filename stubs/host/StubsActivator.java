/*
 * Stand-in for the host framework: registers the FrameworkAccess and FaultManager stand-ins as
 * services, before the core bundle starts and looks them up.
 */
package host;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.fm.FaultManager;

/**
 * Registers the host service stand-ins; the framework unregisters them when the bundle stops.
 */
public class StubsActivator implements BundleActivator {

	@Override
	public void start(BundleContext bc) {
		bc.registerService(FrameworkAccess.class, new FrameworkAccessStub(), null);
		bc.registerService(FaultManager.class, new FaultManagerStub(), null);
	}

	@Override
	public void stop(BundleContext bc) {
	}
}
