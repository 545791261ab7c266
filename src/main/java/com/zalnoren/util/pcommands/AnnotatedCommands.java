/*
 * A command group whose commands are run by CommandParser against this object, with text arguments
 * converted by the resolve and resolveArray callbacks. At construction it walks the call stack to
 * find the first calling bundle outside the core API bundle, and it keeps that bundle's
 * AccessControlContext, which every later command run uses. Text arguments become bundles,
 * filters, maps, service references or services. Service lookups build an OR filter from the
 * arguments and go through ServiceTrackers cached in the inherited services map. For bundles,
 * filters and references, an unresolved value comes back as the marker string "<nil>" rather than
 * null. The static core BundleContext set through setBundleContext, if any, is also used to tell
 * the core bundle apart.
 */
package com.zalnoren.util.pcommands;

import com.zalnoren.util.misc.BasicUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of {@link PluggableCommands} interface using annotations
 * to define the commands.
 */
@ConsumerType
public abstract class AnnotatedCommands extends AbstractCommands implements
		CommandParser.Resolver, PrivilegedDispatcher {
	/**
	 * Name of the core API bundle.
	 */
	private static final String CORE_API_BSN = "com.zalnoren.mbs.core.api";

	/**
	 * {@link SecurityManager} instance used to retrieve bundles from current
	 * thread context.
	 */
	private static final InternalSecurityManager ISM = new InternalSecurityManager();

	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AnnotatedCommands.class.getName());

	/** Core component's {@link BundleContext}. */
	private static BundleContext context;

	/**
	 * Used for giving help.
	 */
	private CommandInfo[] help;

	/** {@link AccessControlContext} of the bundle that inherits this class. */
	private AccessControlContext acc;

	/**
	 * An instance of {@link SecurityUtil} used for running privileged actions.
	 */
	private final SecurityUtil securityUtil = new SecurityUtil(false);

	/**
	 * Creates new AnnotatedCommands based on group name and help.
	 * 
	 * @param bc
	 *            BundleContext of the bundle that extends
	 *            {@link AnnotatedCommands}
	 * @param name
	 *            of the group of commands
	 * @param help
	 *            message for the group of commands
	 */
	public AnnotatedCommands(final BundleContext bc, final String name, final String help) {
		// initAcc runs inside the constructor, while the subclass's constructor frames are still
		// on the call stack.
		super(bc, name, help);
		initAcc();
	}

	/**
	 * Initializes acc from the bundle that created this instance.
	 */
	private void initAcc() {
		// The class context lists the classes of the active methods, innermost first; the frame at
		// index 0 is the current method, so the search starts at 1.
		final Class<?>[] classContext = ISM.getClassContext();
		// The context is static and may be null if setBundleContext was never called; then only
		// the symbolic name decides which frames are skipped.
		final BundleContext coreBundleContext = context;
		final Bundle coreBundle = coreBundleContext != null ? coreBundleContext
				.getBundle() : null;
		Bundle target = null;

		/*
		 * Classes from the whole call stack starting from the
		 * AnnotatedCommands class and until bundle that extends
		 * AnnotatedCommands are available.
		 */
		if (classContext != null) {
			// Walks outward from the caller towards the code that constructed the subclass.
			for (int i = 1; i < classContext.length; i++) {
				final Bundle bundle = FrameworkUtil.getBundle(classContext[i]);

				/*
				 * Bundle is not null and is not core bundle or does
				 * not have core api as symbolic name.
				 */
				if (bundle != null
						&& ((coreBundle != null && coreBundle != bundle) || !CORE_API_BSN
								.equals(bundle.getSymbolicName()))) {
					// A frame is skipped when it has no bundle, when it is the core bundle and has
					// the core API symbolic name, or, with no core context set, when it has that
					// name. E.g. with the core context set, a different bundle named
					// com.zalnoren.mbs.core.api is still chosen.
					target = bundle;
					break;
				}
			}
		}

		/*
		 * Use the access control context of the found bundle, otherwise the
		 * current one.
		 */
		acc = target != null ? getAccessControlContextFor(target) : AccessController
				.getContext();
	}

	/**
	 * Returns {@link AccessControlContext} for given bundle.
	 * 
	 * @param bundle
	 *            for which {@code AccessControlContext} will be returned.
	 * @return {@code AccessControlContext} instance if such is accessible,
	 *         {@code null} otherwise.
	 */
	private AccessControlContext getAccessControlContextFor(final Bundle bundle) {
		try {
			// Passes this object as the dispatcher with code 0 and the bundle; dispatchPrivileged
			// below turns that bundle into its context.
			return (AccessControlContext) securityUtil.doPrivileged(this, 0,
					bundle);
		} catch (final Exception e) {
			// On failure the error is logged and null is returned, so acc is left null for every
			// later command run.
			LOGGER.error(BasicUtils.getStackTrace(e));
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Object dispatchPrivileged(final int code, final Object arg1,
			final Object arg2, final Object arg3, final Object arg4) {
		// Any non-Bundle argument yields null, and the code is ignored; adapt returns the bundle's
		// AccessControlContext, or null when the framework provides none.
		if (arg1 instanceof Bundle) {
			return ((Bundle) arg1).adapt(AccessControlContext.class);
		} else {
			return null;
		}
	}

	/**
	 * Sets the {@link BundleContext} of Core bundle.
	 * 
	 * @param context
	 *            BundleContext.
	 */
	public static void setBundleContext(final BundleContext context) {
		// The field is static, so one core context is shared by every instance, and it must be set
		// before construction to affect initAcc.
		AnnotatedCommands.context = context;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * <strong>Note: </strong>The command is run with the access control
	 * context determined at construction.
	 */
	@Override
	protected void doExecuteCommand(final String group, final String[] args,
			final PrintStream out) {
		try {
			// this is passed both as the command target and as the resolver, along with the
			// context captured at construction.
			CommandParser.run(this, out, group, args, this, acc);
		} catch (final RuntimeException re) {
			throw re;
		} catch (final InvocationTargetException e) {
			// The exception thrown by the invoked command is unwrapped, so the caller sees it as
			// the cause and sees its message.
			LOGGER.error(BasicUtils.getStackTrace(e));
			final Throwable x = e.getTargetException();
			final RuntimeException toThrow = new RuntimeException(x.getMessage());
			toThrow.initCause(x);
			throw toThrow;
		} catch (final Throwable e) {
			// Other checked exceptions and Errors are logged and wrapped the same way, while
			// runtime exceptions pass through without logging.
			LOGGER.error(BasicUtils.getStackTrace(e));
			final RuntimeException toThrow = new RuntimeException(e.getMessage());
			toThrow.initCause(e);
			throw toThrow;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public CommandInfo[] getCommandsInfo() {
		if (null == help) {
			// Help is built on first use from the runtime subclass and then cached in the field.
			help = CommandParser.getHelp(getClass());
		}
		return help;
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> T resolve(final Class<T> clazz, final String spec) {
		// Primitive and String targets, and the literal argument "<nil>", all resolve to null.
		if (clazz.isPrimitive() || String.class.equals(clazz)
				|| "<nil>".equals(spec)) {
			return null;
		}

		if (Bundle.class.equals(clazz)) {
			final Bundle[] bundles = BundleUtils.getBundles(spec, bundleContext);
			// The first matching bundle is used; with no match the marker string "<nil>" passes
			// through the unchecked cast, so callers must test for it before treating the value as
			// a Bundle.
			return (T) (bundles != null && bundles.length > 0 ? bundles[0]
					: "<nil>");
		} else if (Filter.class.equals(clazz)) {
			return (T) resolveFilter(spec);
		} else if (ServiceReference.class.equals(clazz)) {
			return (T) resolveReference(spec);
		} else if (Map.class.equals(clazz)) {
			return (T) MapParser.parse(spec);
		} else {
			// assume it is service
			try {
				// Any other type is looked up as a service of that class. A null spec means no
				// filter, so the first tracked service is returned, while e.g. "42" matches a pid
				// or a service id of 42.
				final Object[] lServices = resolveService(clazz, null == spec ? null
						: new String[] { spec });
				return (T) (lServices != null && lServices.length > 0 ? lServices[0]
						: null);
			} catch (final InvalidSyntaxException e) {
				// A spec that is not valid filter syntax resolves to null.
				return null;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> T resolveArray(final Class<T> clazz, final String[] spec) {
		// Non-array classes are rejected with null.
		if (!clazz.isArray()) {
			return null;
		}
		final Class<?> type = clazz.getComponentType();
		// Arrays of primitives or Strings are left unresolved as null.
		if (type.isPrimitive() || String.class.equals(type)) {
			return null;
		} else if (Bundle[].class.equals(clazz)) {
			return (T) resolveBundleArray(spec);
		} else if (ServiceReference[].class.equals(clazz)) {
			return (T) resolveReferenceArray(spec);
		} else {
			try {
				// Any other component type becomes a typed array of matching services, built with
				// Array.newInstance so the cast to T holds.
				return (T) resolveService(type, spec);
			} catch (final InvalidSyntaxException e) {
				return null;
			}
		}
	}

	/**
	 * Resolves and returns array of reference objects.
	 * 
	 * @param spec
	 *            for resolving array of arguments.
	 * @return array of resolved references or String "<nil>" if no user
	 *         argument has been resolved.
	 */
	private Object resolveReferenceArray(final String[] spec) {
		ServiceReference<?>[] refs = null;
		try {
			refs = resolveServiceReferences(spec);
		} catch (final InvalidSyntaxException e) {
			// ignore
		}
		// An empty spec, a bad filter, or no tracked matches all give "<nil>", since the tracker
		// reports null when it tracks nothing.
		return null == refs ? "<nil>" : refs;
	}

	/**
	 * Resolves and returns a single Reference for the given user argument.
	 * 
	 * @param spec
	 *            for resolving Reference.
	 * @return resolved single Reference or String "<nil>" if doesn't exist.
	 */
	private Object resolveReference(final String spec) {
		ServiceReference<?>[] refs = null;
		try {
			refs = resolveServiceReferences(new String[] { spec });
		} catch (final InvalidSyntaxException e) {
			// ignore
		}

		// Only the first reference the tracker reports is used.
		return refs != null && refs.length > 0 ? refs[0] : "<nil>";
	}

	/**
	 * Resolves and returns Filter by given criterion.
	 * 
	 * @param spec
	 *            for resolving Filter.
	 * @return resolved Filter or String "<nil>" if Filter doesn't exist.
	 */
	private Object resolveFilter(final String spec) {
		Filter ret = null;
		try {
			// The spec is parsed as a full LDAP filter such as "(objectClass=*)"; bad syntax
			// leaves ret null, so "<nil>" is returned.
			ret = FrameworkUtil.createFilter(spec);

		} catch (final InvalidSyntaxException e) {
			// empty catch block
		}
		return null == ret ? "<nil>" : ret;
	}

	/**
	 * Resolves and returns different Bundle arguments according to user input.
	 * 
	 * @param spec
	 *            for resolving Bundle arguments.
	 * @return Bundle array.
	 */
	private Object resolveBundleArray(final String[] spec) {
		// A missing or empty spec means every installed bundle.
		if (null == spec || spec.length == 0) {
			return bundleContext.getBundles(); // all bundles
		}
		final Bundle[] bundles = BundleUtils.getBundles(spec, bundleContext,
				new HashSet<>());
		return null == bundles ? "<nil>" : bundles;
	}

	/**
	 * @param spec
	 *            is a list of filters or service names. If it is filter, the
	 *            first char of all filters should be '('.
	 * @return array of service references if any
	 * @throws InvalidSyntaxException
	 *             if spec cannot be translated to a filter
	 */
	private ServiceReference<?>[] resolveServiceReferences(final String[] spec)
			throws InvalidSyntaxException {
		// filter is null when spec is null or has no usable entries
		final Filter filter = makeFilter(spec, true);
		// A null filter means the spec held nothing usable.
		if (null == filter) {
			return null;
		}
		// The filter's string form is the cache key, so the same spec reuses one open tracker in
		// the inherited map, and close later closes it.
		final String key = filter.toString();
		ServiceTracker<?, ?> serviceTracker;
		synchronized (services) {
			serviceTracker = services.get(key);
			if (serviceTracker == null) {
				serviceTracker = new ServiceTracker<>(bundleContext, filter,
						null);
				serviceTracker.open();
				services.put(key, serviceTracker);
			}
		}

		// Returns null when the tracker currently tracks nothing.
		return serviceTracker.getServiceReferences();
	}

	/**
	 * @param clazz
	 *            the type of the services
	 * @param spec
	 *            is a list of filters or service names. If it is filter, the
	 *            first char of all filters should be '('.
	 * @return array of matching services if any
	 * @throws InvalidSyntaxException
	 *             if spec cannot be translated to a filter
	 */
	private <T> T[] resolveService(final Class<T> clazz, final String[] spec)
			throws InvalidSyntaxException {
		// Built without the objectClass clause, because the tracker below is already restricted to
		// clazz.
		final Filter filter = makeFilter(spec, false);
		// The class-keyed tracker is reused, and the filter only narrows its references.
		final ServiceTracker<T, T> tracker = getServiceTracker(clazz);
		if (null == filter) {
			// With no filter, all tracked services are returned, or null when none are tracked.
			return objArrayToTypeArray(clazz, tracker.getServices());
		}

		final ServiceReference<T>[] lServices = tracker.getServiceReferences();
		final List<Object> ret = new ArrayList<Object>();
		// lServices is null when nothing is tracked; the loop then adds nothing and an empty array
		// results.
		for (int i = 0; lServices != null && i < lServices.length; i++) {
			final ServiceReference<T> ref = lServices[i];
			if (filter.match(ref)) {
				// getService(ref) can return null if the service went away after the references
				// were read, which leaves a null element.
				ret.add(tracker.getService(ref));
			}
		}

		return objArrayToTypeArray(clazz, ret.toArray());
	}

	/**
	 * @param spec
	 *            is a list of filters or service names. If it is filter, the
	 *            first char of all filters should be '('. A number from the spec
	 *            is also regarded as service id and added to the filter.
	 * @param isServiceReference
	 *            if true, a clause matching the objectClass against each name
	 *            is also added to the filter.
	 * @throws InvalidSyntaxException
	 *             if spec cannot be translated to a filter
	 * @return the filter created from spec array or null if not filter could be
	 *         created
	 */
	private static Filter makeFilter(final String[] spec,
			final boolean isServiceReference) throws InvalidSyntaxException {
		// A null or empty spec yields no filter.
		if (null == spec || spec.length == 0) {
			return null;
		}
		Filter filter;
		final StringBuilder sb = new StringBuilder();
		// All clauses are ORed, e.g. {"42"} with isServiceReference true gives
		// (|(service.pid=42)(service.id=42)(objectClass=*42)).
		sb.append("(|");
		boolean useFilter = false;
		for (int i = 0; i < spec.length; i++) {
			final String s = spec[i];
			// An entry that both starts with '(' and ends with ')' counts as a ready filter and is
			// inserted verbatim.
			if (s.length() > 0 && s.charAt(0) == '('
					&& s.charAt(s.length() - 1) == ')') {
				sb.append(s);
				useFilter = true;
			} else {
				// Empty entries are ignored, so a spec made only of empty strings yields no
				// filter.
				if (s.length() > 0) {
					useFilter = true;
					sb.append('(').append(Constants.SERVICE_PID).append('=')
							.append(s).append(')');
					try {
						// Only entries that parse as an int also match by service id, so "abc"
						// adds just the pid clause.
						Integer.parseInt(s);
						sb.append('(').append(Constants.SERVICE_ID).append('=')
								.append(s).append(')');
					} catch (final NumberFormatException e) {
						// empty catch block
					}

					if (isServiceReference) {
						// The leading '*' makes objectClass match any class name ending with the
						// entry, e.g. "LogService" matches org.osgi.service.log.LogService.
						sb.append('(').append(Constants.OBJECTCLASS).append(
								"=*").append(s).append(')');
					}
				}
			}
		}

		if (!useFilter) {
			return null;
		}
		sb.append(')');
		// A malformed verbatim entry makes this throw InvalidSyntaxException to the caller.
		filter = FrameworkUtil.createFilter(sb.toString());

		return filter;
	}

	/**
	 * returns an array of the type given, with elements being the objects from
	 * the array given
	 * 
	 * @param clazz
	 *            the class of the items to be inside the returned array
	 * @param objects
	 *            the array of objects to make an array of
	 * @return the array created, or void (null).
	 */
	@SuppressWarnings("unchecked")
	private static <T> T[] objArrayToTypeArray(final Class<T> clazz,
			final Object[] objects) {

		// null input stays null instead of becoming an empty array.
		if (null == objects) {
			return null;
		}

		// Array.newInstance creates a real array of clazz, so the unchecked cast to T[] holds at
		// run time.
		final T[] t = (T[]) Array.newInstance(clazz, objects.length);
		for (int i = 0; i < objects.length; i++) {
			// An element that is not an instance of clazz throws ArrayStoreException on this
			// store.
			t[i] = (T) objects[i];
		}
		return t;
	}

	/**
	 * Utility for getting the classes in the current call stack - exposes
	 * the {@code SecurityManager.getClassContext()} method.
	 */
	private static class InternalSecurityManager extends SecurityManager {

		/**
		 * Exposes {@link SecurityManager#getClassContext()} publicly.
		 * 
		 * @see SecurityManager#getClassContext()
		 */
		@Override
		public Class<?>[] getClassContext() {
			// Overriding only raises visibility, so initAcc can query the call stack through the
			// static ISM.
			return super.getClassContext();
		}
	}

}
