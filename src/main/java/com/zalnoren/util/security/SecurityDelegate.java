package com.zalnoren.util.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessControlContext;

import org.osgi.framework.BundleContext;

/**
 * Publishes an object through a proxy of one of its interfaces, so that callers reach it only
 * through that interface, in the given access control context when there is one.
 */
public final class SecurityDelegate implements InvocationHandler, PrivilegedDispatcher {

	private final Object target;

	private final AccessControlContext acc;

	private SecurityDelegate(Object target, AccessControlContext acc) {
		this.target = target;
		this.acc = acc;
	}

	/**
	 * Wraps an object in a proxy of the given interface.
	 *
	 * @param clazz the interface of the proxy
	 * @param target the object the proxy calls
	 * @param acc the context calls run in, or null to run them in the caller's
	 * @param bc the context of the bundle that publishes the object
	 * @return the proxy
	 */
	public static <T> T wrap(Class<T> clazz, T target, AccessControlContext acc, BundleContext bc) {
		return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz },
				new SecurityDelegate(target, acc)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			if (acc == null) {
				return method.invoke(target, args);
			}
			return PrivilegedRunner.doPrivileged(acc, this, 0, method, args, null, null);
		} catch (InvocationTargetException ite) {
			throw ite.getTargetException();
		}
	}

	@Override
	public Object dispatchPrivileged(int type, Object method, Object args, Object arg3,
			Object arg4) throws Exception {
		return ((Method) method).invoke(target, (Object[]) args);
	}
}
