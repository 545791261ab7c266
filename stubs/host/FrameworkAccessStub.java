/*
 * Stand-in for the host framework's FrameworkAccess service, which the framework this library runs
 * in offers and which is not part of this project. It prints what it is given.
 */
package host;

import com.zalnoren.mbs.framework.access.FrameworkAccess;

/**
 * Prints the triggers and log lines it receives.
 */
public class FrameworkAccessStub implements FrameworkAccess {

	@Override
	public void trigger(String module) {
		System.out.println("[FrameworkAccess stand-in] trigger " + module);
	}

	@Override
	public void log(String msg, boolean flag) {
		System.out.println("[FrameworkAccess stand-in] log " + msg + " (" + flag + ")");
	}
}
