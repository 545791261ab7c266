package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Properties;

/**
 * Runs privileged actions for one owner, optionally in the access control context that was
 * current when it was created.
 */
public class SecurityUtil implements PrivilegedDispatcher {

	private static final int GET_PROPERTIES = 0;

	private final AccessControlContext acc;

	/**
	 * Creates a new instance.
	 *
	 * @param keepContext if true, actions run in the access control context of the creator
	 */
	@SuppressWarnings("removal")
	public SecurityUtil(boolean keepContext) {
		acc = keepContext ? AccessController.getContext() : null;
	}

	/**
	 * Runs an action of the given dispatcher as a privileged action.
	 *
	 * @param dispatcher the dispatcher to call
	 * @param type the code of the action
	 * @param arg the argument of the action
	 * @return what the dispatcher returned
	 * @throws Exception the exception the dispatcher threw
	 */
	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg)
			throws Exception {
		return PrivilegedRunner.doPrivileged(acc, dispatcher, type, arg);
	}

	/**
	 * Returns the system properties.
	 *
	 * @return the system properties, or null if they cannot be read
	 */
	public Properties getProperties() {
		try {
			return (Properties) doPrivileged(this, GET_PROPERTIES, null);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		return System.getProperties();
	}
}
