/*
 * Stand-in for the host framework's FaultManager service, which the framework this library runs
 * in offers and which is not part of this project. It prints what it is given.
 */
package host;

import com.zalnoren.mbs.framework.fm.FaultManager;

/**
 * Prints the faults it receives.
 */
public class FaultManagerStub implements FaultManager {

	@Override
	public void fault(int action, String message) {
		System.out.println("[FaultManager stand-in] fault " + action + ": " + message);
	}
}
