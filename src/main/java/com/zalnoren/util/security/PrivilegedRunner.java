package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a {@link PrivilegedDispatcher} inside {@link AccessController#doPrivileged}.
 */
public final class PrivilegedRunner {

	private PrivilegedRunner() {
	}

	/**
	 * Runs an action with one argument.
	 *
	 * @see #doPrivileged(AccessControlContext, PrivilegedDispatcher, int, Object, Object, Object,
	 *      Object)
	 */
	public static Object doPrivileged(AccessControlContext acc, PrivilegedDispatcher dispatcher,
			int type, Object arg1) throws Exception {
		return doPrivileged(acc, dispatcher, type, arg1, null, null, null);
	}

	/**
	 * Runs {@code dispatcher.dispatchPrivileged} as a privileged action.
	 *
	 * @param acc the context to run in, or null for none
	 * @param dispatcher the dispatcher to call
	 * @param type the code of the action
	 * @param arg1 first argument
	 * @param arg2 second argument
	 * @param arg3 third argument
	 * @param arg4 fourth argument
	 * @return what the dispatcher returned
	 * @throws Exception the exception the dispatcher threw
	 */
	@SuppressWarnings("removal")
	public static Object doPrivileged(AccessControlContext acc,
			final PrivilegedDispatcher dispatcher, final int type, final Object arg1,
			final Object arg2, final Object arg3, final Object arg4) throws Exception {
		final PrivilegedExceptionAction<Object> action = new PrivilegedExceptionAction<Object>() {
			public Object run() throws Exception {
				return dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
			}
		};
		try {
			return acc != null ? AccessController.doPrivileged(action, acc)
					: AccessController.doPrivileged(action);
		} catch (PrivilegedActionException pae) {
			throw pae.getException();
		}
	}
}
