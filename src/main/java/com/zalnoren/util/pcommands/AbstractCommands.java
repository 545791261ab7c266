/*
 * Base class for a named group of console commands that publishes itself as a PluggableCommands
 * service and runs each command against a per-thread output stream. executeCommand stores the
 * caller's PrintStream in a ThreadLocal, calls the subclass's doExecuteCommand, and clears the
 * stream afterwards, so the print helpers only reach a stream on the thread inside that call.
 * Service lookups go through ServiceTrackers cached in the services map, which are opened on first
 * use and closed by close. register and close form a pair: register publishes one wrapped
 * registration, and close withdraws it and releases every cached tracker.
 */
package com.zalnoren.util.pcommands;

import com.zalnoren.util.security.SecurityDelegate;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Basic implementation of the {@link PluggableCommands} interface. Implements
 * the required methods as well as some additional methods so that developers
 * can easily extend it for their functionality. Also provides several
 * additional String constants {@link #SUCCESS} and {@link #FAILURE}
 * which are constants that can be used to indicate the outcome of an
 * operation.
 *
 */
@ConsumerType
public abstract class AbstractCommands implements PluggableCommands {

	/**
	 * The {@link BundleContext} that will be used to access the framework
	 * services.
	 */
	protected final BundleContext bundleContext;

	/**
	 * The name of the group of commands. All groups should have unique name.
	 */
	private final String name;

	/**
	 * The help message for this group of commands.
	 */
	private final String help;

	/**
	 * Map of services' {@link ServiceTracker}s, keyed by service class name
	 * or filter string.
	 */
	final Map<String, ServiceTracker<?, ?>> services = new HashMap<String, ServiceTracker<?, ?>>();

	/**
	 * {@link ServiceRegistration} object of the service descriptor.
	 */
	private ServiceRegistration<PluggableCommands> reg;

	/** Used for storing the OutputStream for the current thread. */
	private final ThreadLocal<PrintStream> printStream = new ThreadLocal<PrintStream>();

	/**
	 * A <code>String</code> constant that can be used for indicating a
	 * successfully performed operation.
	 */
	public static final String SUCCESS = "Operation completed successfully.";

	/**
	 * A <code>String</code> constant that can be used for indicating an
	 * operation failed with errors. It's preferred the actual exception's
	 * message to be appended to the pair
	 * {@link #FAILURE} + {@link Throwable#getMessage()}.
	 */
	public static final String FAILURE = "Operation failed to complete successfully.";

	/**
	 * subclasses should implement this method and perform most of the
	 * <code>executeCommand</code> work
	 * 
	 * @param group
	 *            the command to execute
	 * @param args
	 *            the parameters for described command
	 * @param out
	 *            the <code>PrintStream</code> for output
	 */
	protected abstract void doExecuteCommand(final String group,
			final String[] args, final PrintStream out);

	/**
	 * Creates new AbstractCommand based on group name and help.
	 * 
	 * @param bc
	 *            BundleContext of the bundle that entends
	 *            {@link AbstractCommands}
	 * @param name
	 *            of the group of commands
	 * @param help
	 *            message for the group of commands
	 */
	protected AbstractCommands(final BundleContext bc, final String name,
			final String help) {
		// register and the tracker lookups all dereference this context.
		bundleContext = bc;
		this.name = name;
		this.help = help;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void executeCommand(final String group, final String[] args,
			final PrintStream out) {
		// Set before dispatching, so print, println and dashLine can reach the stream without
		// receiving it as a parameter.
		printStream.set(out);

		try {
			doExecuteCommand(group, args, out);
		} catch (final RuntimeException re) {
			// Unchecked exceptions pass through unchanged.
			throw re;
		} catch (final Throwable e) {
			// Any other Throwable, Errors included, is wrapped with the same message and kept as
			// the cause, because executeCommand declares no checked exceptions.
			final RuntimeException toThrow = new RuntimeException(
					e.getMessage());
			toThrow.initCause(e);
			throw toThrow;
		} finally {
			// Cleared in finally so the thread keeps no stale stream after the command ends, even
			// when it fails.
			printStream.set(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getGroupName() {
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getGroupHelpMessage() {
		return help;
	}

	/**
	 * Registers this command as a service. If the service is already
	 * registered nothing is performed. When this method finishes, the
	 * commands will be available to any one to use.
	 * 
	 * @return a reference to the same object, to allow chain calls
	 */
	public AbstractCommands register() {
		// A repeated call is a no-op that still returns this.
		if (null == reg) {
			final Hashtable<String, String> props = new Hashtable<String, String>();
			// Hashtable rejects null values, so a null name or help makes put throw
			// NullPointerException here.
			props.put("group", getGroupName());
			props.put("description", getGroupHelpMessage());
			// What is registered is the object SecurityDelegate.wrap builds around this instance
			// for the PluggableCommands interface.
			reg = bundleContext.registerService(PluggableCommands.class,
					SecurityDelegate.wrap(PluggableCommands.class, this, null,
							bundleContext), props);
		}
		return this;
	}

	/**
	 * Cleans up and frees the resources. After this call finishes this object
	 * should not be used anymore.
	 */
	public void close() {
		// The commands are withdrawn before their trackers close, and reg is nulled so register
		// can publish again.
		if (null != reg) {
			reg.unregister();
			reg = null;
		}
		// Each cached tracker is closed and removed through the iterator, which leaves the map
		// empty.
		synchronized (services) {
			final Iterator<ServiceTracker<?, ?>> ti = services.values().iterator();
			while (ti.hasNext()) {
				final ServiceTracker<?, ?> tracker = ti.next();
				tracker.close();
				ti.remove();
			}
		}
	}

	/**
	 * Returns <i>the</i> service of the type specified by <code>serviceName</code>.
	 * @param serviceName the class name of the desired service
	 * @return the service, or null if nothing was found
	 */
	protected final <T> T getService(final Class<T> serviceName) {
		// The tracker is created and opened on first use, and getService returns null when no
		// matching service is tracked.
		return getServiceTracker(serviceName).getService();
	}

	/**
	 * Gets {@link ServiceTracker} for the required type of service. The
	 * ServiceTracker is cached to some internal structure, so next time when
	 * the service is needed, the same ServiceTracker will be returned without
	 * registering a new one.
	 * 
	 * @param serviceName
	 *            the name of the service's class
	 * @return the ServiceTracker of the desired type of service.
	 */
	protected final <T> ServiceTracker<T, T> getServiceTracker(
			final Class<T> serviceName) {
		// Locking on services makes check-then-create atomic, so two threads cannot open two
		// trackers for the same key.
		synchronized (services) {
			// Keyed by class name; the same map also holds the filter-string keys that
			// AnnotatedCommands adds.
			final String key = serviceName.getName();
			ServiceTracker<T, T> serviceTracker = (ServiceTracker<T, T>) services
					.get(key);
			if (serviceTracker == null) {
				// With a null customizer the tracker holds the service objects themselves.
				serviceTracker = new ServiceTracker<T, T>(bundleContext,
						serviceName, null);
				serviceTracker.open();
				services.put(key, serviceTracker);
			}
			return serviceTracker;
		}
	}

	// drawing methods
	/**
	 * prints a formatted output directly to the output stream.
	 * 
	 * @param format
	 *            the format as used by <code>String.format()</code>
	 * @param args
	 *            the arguments to be used in formatting
	 */
	protected final void print(final String format, final Object... args) {
		// Outside an executeCommand call on this thread there is no stream, and print throws
		// NullPointerException.
		final PrintStream out = printStream.get();
		final String formatted = String.format(format, args);
		out.print(formatted);
	}

	/**
	 * prints a formatted output (written as a new line) to the output stream.
	 * 
	 * @param format
	 *            the format as used by <code>String.format()</code>
	 * @param args
	 *            the arguments to be used in formatting
	 */
	protected final void println(final String format, final Object... args) {
		final PrintStream out = printStream.get();
		final String formatted = String.format(format, args);
		// Unlike print and dashLine, println tolerates a missing stream and drops the line, but
		// only after formatting, so a bad format string still throws.
		if (out != null) {
			out.println(formatted);
		}
	}

	/**
	 * Prints a horizontal line of dashes to the output stream.
	 */
	protected final void dashLine() {
		final PrintStream out = printStream.get();
		// Needs the stream set by executeCommand; it prints a fixed-width line.
		out.println("-------------------------------------------------------------------------------");
	}

	/**
	 * draws a solid line 'width' dashes long
	 * @param width 
	 */
	protected final void dashLine(final int width) {
		// A width of zero prints an empty line, while a negative width makes the StringBuilder
		// constructor throw.
		final StringBuilder toPrint = new StringBuilder(width);
		for (int i = 0; i < width; i++) {
			toPrint.append('-');
		}
		final PrintStream out = printStream.get();
		out.println(toPrint.toString());
	}

	/**
	 * Returns a {@code String} representation of the specified value. Arrays
	 * and collections iterate over their items. Characters are output as they
	 * are -- CR, whitespaces etc, are passed unaltered. In case of
	 * {@code null} the string "null" is returned.
	 * 
	 * @param o
	 *            the value to be transformed into a string
	 */
	protected static String getValueString(final Object o) {
		// Cases are tried in order: null, Bundle, Collection, array, and finally toString.
		if (o == null) {
			return "null";
		} else if (o instanceof Bundle) {
			return BundleUtils.toString((Bundle) o);
		} else if (o instanceof Collection<?>) {
			// A collection is turned into an array and formatted by the array branch, e.g. a List
			// of 1 and 2 gives "[1, 2]".
			final Object[] array = ((Collection<?>) o).toArray();
			return getValueString(array);
		} else if (o.getClass().isArray()) {
			final StringBuilder sb = new StringBuilder();
			// java.lang.reflect.Array also handles primitive arrays, boxing each element it reads.
			final int length = Array.getLength(o);
			sb.append('[');

			for (int i = 0; i < length; i++) {
				if (i != 0) {
					sb.append(", ");
				}

				// Elements recurse through this method, so a nested int array {{1},{2}} gives
				// "[[1], [2]]".
				sb.append(getValueString(Array.get(o, i)));
			}

			sb.append(']');
			return sb.toString();
		} else {
			return o.toString();
		}
	}

}
