package com.zalnoren.util.security;

/**
 * Code that runs privileged actions by a type code, called back by {@link PrivilegedRunner}
 * and {@link SecurityUtil}.
 */
public interface PrivilegedDispatcher {

	/**
	 * Runs the action with the given code.
	 *
	 * @param type the code of the action
	 * @param arg1 first argument
	 * @param arg2 second argument
	 * @param arg3 third argument
	 * @param arg4 fourth argument
	 * @return the result of the action
	 * @throws Exception if the action fails
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
			throws Exception;
}
