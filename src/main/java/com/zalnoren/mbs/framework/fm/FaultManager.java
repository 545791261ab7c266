package com.zalnoren.mbs.framework.fm;

/**
 * The framework's fault handling, offered by the framework as a service.
 */
public interface FaultManager {

	/**
	 * Reports a fault.
	 *
	 * @param action the recovery action code of the fault
	 * @param message the description of the fault
	 */
	public void fault(int action, String message);
}
