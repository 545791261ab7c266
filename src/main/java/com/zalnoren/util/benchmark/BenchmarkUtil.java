/*
 * Times nested, named events per thread and keeps per-event statistics together with a list of
 * timestamped measurements for one collector. begin pushes a new Bench on the calling thread's
 * stack, and end pops it, checks the name and folds the duration into the shared map, storing the
 * result through BenchmarkStorage when persistence is on. Settings come first from stored flags,
 * then from system properties read through PrivilegedRunner. An anonymous BenchmarkCollector,
 * registered as a service, lets others read the data and change the settings at run time. The map
 * and the list are each guarded by locking on themselves, and close unregisters the service and
 * clears both.
 */
package com.zalnoren.util.benchmark;

import com.zalnoren.mbs.impl.services.core.Activator;
import com.zalnoren.mbs.impl.services.core.BenchmarkUnit;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Allows performance profiling of one specified class. One bundle must have only one instance of this class.
 * 
 */
public final class BenchmarkUtil {
	/**
	 * Each benchmarked event is stored into this <code>HashMap</code> object and can be accessed via
	 * {@link BenchmarkCollector} and its
	 * {@link BenchmarkCollector#getBenchmarkEntries() getBenchmarkEntries} method.
	 */
	private final Map<String, BenchmarkEntry> benchmarks = new HashMap<String, BenchmarkEntry>(10);

	/**
	 * Stores non-correlated measurements/driver events. The events could be accessed through
	 * {@link BenchmarkCollector#getMeasurementsEntries()}.
	 */
	private final List<MeasurementsEntry> measurements = new LinkedList<MeasurementsEntry>();

	/**
	 * The state of the benchmark.
	 */
	private boolean enabled;

	/**
	 * The state of whether the benchmark is persistent.
	 */
	private boolean isPersistent = true;

	/**
	 * The state of whether the benchmark is resetable.
	 */
	private boolean isResetable = false;

	/**
	 * The state of whether details about the calling methods are printed in the benchmark 
	 * data.
	 */
	private boolean printDetails = false;

	/**
	 * A <code>BenchmarkCollector</code> service registration. Needed to unregister the service on close().
	 */
	private ServiceRegistration<BenchmarkCollector> reg;

	/**
	 * A collector's name in the properties of the registered benchmark service.
	 */
	private String collectorName;

	/**
	 * Bundle id as a decimal string, or null when there is no context or bundle; flag reads and
	 * writes and the storing of entries are skipped while it is null.
	 */
	private String bid;

	/**
	 * A <code>ServiceObject</code> of the collector, that could be registered.
	 */
	private BenchmarkCollector collector;

	/**
	 * A per-thread current-event stack. Each thread is allowed to nest known events.
	 */
	private final ThreadLocal<Stack<Bench>> stack = new ThreadLocal<Stack<Bench>>();

	// Privileged dispatch support

	private static final int GET_BOOLEAN = 0;

	/**
	 * Yields true unless the property equals "false" in any letter case, so an unset property
	 * reads as true; used for the persistent setting, whose default is on.
	 */
	private static final int GET_BOOLEAN_REV = 1;

	/**
	 * Registers the given collector object under the BenchmarkCollector interface name with no
	 * service properties; the target is the bundle context.
	 */
	private static final int REGISTER_COLLECTOR = 2;

	/**
	 * Shared dispatcher that PrivilegedRunner calls back with one of the codes above.
	 */
	private static final PrivilegedDispatcher SECURITY = new PrivilegedOperations();

	/**
	 * Carries the bundle id, collector name, map and list; it is passed to
	 * Activator.getBenchmarkStorage each time storage is needed.
	 */
	private BenchmarkUnit bUnit;
	
	static final class PrivilegedOperations implements PrivilegedDispatcher {
		/**
		 * Casts target according to the type code; an unknown code returns null.
		 */
		public Object dispatchPrivileged(int type, Object target, Object service, Object extra1, Object extra2) {
			switch (type) {
			case GET_BOOLEAN:
				return PropertyUtils.getBoolean(null, (String)target);
			case GET_BOOLEAN_REV:
				return !"false".equalsIgnoreCase(PropertyUtils.getProperty(null, (String)target));
			case REGISTER_COLLECTOR:
				return ((BundleContext)target).registerService(BenchmarkCollector.class.getName(), service, null);
			default:
				/* no op */
				return null;
			}
		}
	}

	/**
	 * Create a new running {@link BenchmarkUtil}.
	 * 
	 * 
	 * @param bundleContext
	 *            the bundle's context where a benchmark {@link BenchmarkCollector service} is to be registered.
	 */
	public BenchmarkUtil(BundleContext bundleContext) {
		this(bundleContext, null);
	}

	/**
	 * Create a new running {@link BenchmarkUtil}.
	 * 
	 * 
	 * @param bundleContext
	 *            the bundle's context where a benchmark {@link BenchmarkCollector service} is to be registered.
	 */
	public BenchmarkUtil(BundleContext bundleContext, String name) {
		// Name resolution: no context gives "-"; otherwise an explicit name wins, then the bundle
		// symbolic name, and a null result falls back to "-". Example: with name null and symbolic
		// name "a.b", collectorName becomes "a.b".
		if (null == bundleContext) {
			collectorName = "-";
		} else {
			Bundle bundle = bundleContext.getBundle();
			if (name == null) {
				collectorName = (null == bundle) ? null : bundle.getSymbolicName();
			} else {
				collectorName = name;
			}
			if (collectorName == null) {
				collectorName = "-";

			}
			bid = bundle != null ? String.valueOf(bundle.getBundleId()) : null;
		}

		bUnit = new BenchmarkUnit(bid, collectorName, benchmarks, measurements);
		BenchmarkStorage storage = Activator.getBenchmarkStorage(bUnit, null);
		// Without a bundle id no flags are read, so every setting counts as undefined and comes
		// from system properties.
		final int enabledFlag = bid != null ? storage.readFlag(BenchmarkStorage.TYPE_ENABLED, bid, collectorName) : BenchmarkStorage.FLAG_NOT_DEFINED;

		final int resetableFlag =  bid != null ? storage.readFlag(BenchmarkStorage.TYPE_RESETABLE, bid, collectorName) : BenchmarkStorage.FLAG_NOT_DEFINED;
		final int persistentFlag =  bid != null ? storage.readFlag(BenchmarkStorage.TYPE_PERSISTENT, bid, collectorName) : BenchmarkStorage.FLAG_NOT_DEFINED;
		final int detailsFlag =  bid != null ? storage.readFlag(BenchmarkStorage.TYPE_DETAILS, bid, collectorName) : BenchmarkStorage.FLAG_NOT_DEFINED;
		
		
		// Each undefined setting is read from the property "<collectorName>.benchmark",
		// ".persistent", ".reset" or ".printDetails" and written back as a flag, so later
		// instances find it stored. If a step throws, the settings not yet read keep their field
		// defaults: disabled, persistent, not resetable and no details.
		try {
			if (enabledFlag == BenchmarkStorage.FLAG_NOT_DEFINED) {
				enabled = (Boolean)PrivilegedRunner.doPrivileged(null, SECURITY, GET_BOOLEAN, collectorName + ".benchmark", null, null, null);
				
				if (bid != null) {
					storage.setFlag(BenchmarkStorage.TYPE_ENABLED, bid, collectorName, enabled);
				}
			} else {
				enabled = (enabledFlag == BenchmarkStorage.FLAG_TRUE);
			}
			
			if (persistentFlag == BenchmarkStorage.FLAG_NOT_DEFINED) {
				isPersistent = (Boolean)PrivilegedRunner.doPrivileged(null, SECURITY, GET_BOOLEAN_REV, collectorName + ".persistent", null, null, null);
				if (bid != null) {
					storage.setFlag(BenchmarkStorage.TYPE_PERSISTENT, bid, collectorName, isPersistent);
				}
			} else {
				isPersistent = (persistentFlag == BenchmarkStorage.FLAG_TRUE);
			}
			if (resetableFlag == BenchmarkStorage.FLAG_NOT_DEFINED) {
				isResetable = (Boolean)PrivilegedRunner.doPrivileged(null, SECURITY, GET_BOOLEAN, collectorName + ".reset", null, null, null);
				if (bid != null) {
					storage.setFlag(BenchmarkStorage.TYPE_RESETABLE, bid, collectorName, isResetable);
				}

			} else {
				isResetable = (resetableFlag == BenchmarkStorage.FLAG_TRUE);
			}
			
			if (detailsFlag == BenchmarkStorage.FLAG_NOT_DEFINED) {
				printDetails = (Boolean)PrivilegedRunner.doPrivileged(null, SECURITY, GET_BOOLEAN, collectorName + ".printDetails", null, null, null);
				if (bid != null) {
					storage.setFlag(BenchmarkStorage.TYPE_DETAILS, bid, collectorName, printDetails);
				}

			} else {
				printDetails = (detailsFlag == BenchmarkStorage.FLAG_TRUE);
			}
		} catch (Throwable t) {
			/* user without permission */
		}
		// Example: with nothing stored and "foo.benchmark" not true, "system.benchmark=true" still
		// enables collector "foo"; this fallback is skipped when storage already holds a value for
		// the enabled flag.
		if (!enabled && enabledFlag == BenchmarkStorage.FLAG_NOT_DEFINED) {
			try {
				enabled = (Boolean)PrivilegedRunner.doPrivileged(null, SECURITY, GET_BOOLEAN, "system.benchmark",
						null, null, null);
				if (bid != null) {
					storage.setFlag(BenchmarkStorage.TYPE_ENABLED, bid, collectorName, enabled);
				}
			} catch (Throwable t) {
				/* user without permission */
			}

		}
		
		// Loads earlier persisted entries and measurements before the collector is registered and
		// before any new measurement is taken.
		if(isPersistent) {
			storage.readEntries(bUnit.bid, bUnit.collectorName, bUnit.benchmarks, bUnit.measurements);
		}
		
		// Collector handed to service clients; its setters update the fields here and, when a
		// bundle id exists, store the new flag so that it is picked up by the next instance.
		collector = new BenchmarkCollector() {
			public void setEnabled(boolean flag) {
				enabled = flag;
				
				if (bid != null) {
					Activator.getBenchmarkStorage(bUnit, null).setFlag(BenchmarkStorage.TYPE_ENABLED, bid, collectorName, flag);
				}
				
				// Disabling also clears the statistics, but only when the instance is resetable,
				// since reset returns early otherwise.
				if (!enabled) {
					reset();
				}
			}

			public void reset() {
				BenchmarkUtil.this.reset();
			}

			public boolean isEnabled() {
				return enabled;
			}

			public String getName() {
				return collectorName;
			}

			// Both entry getters return a fresh array copied under the map lock, so later
			// measurements do not change what the caller holds.
			public BenchmarkEntry[] getEntries() {
				return getBenchmarkEntries();
			}

			public BenchmarkEntry[] getBenchmarkEntries() {
				BenchmarkEntry[] ret;
				synchronized (benchmarks) {
					ret = new BenchmarkEntry[benchmarks.size()];
					benchmarks.values().toArray(ret);
				}
				return ret;
			}

			// Snapshot of the measurement list, taken under the list lock.
			public MeasurementsEntry[] getMeasurementsEntries() {
				MeasurementsEntry[] entries;
				synchronized (measurements) {
					entries = measurements.toArray(new MeasurementsEntry[measurements.size()]);
				}
				return entries;
			}

			public void setPersistent(boolean flag) {
				isPersistent = flag;
				if (bid != null) {
					Activator.getBenchmarkStorage(bUnit, null).setFlag(BenchmarkStorage.TYPE_PERSISTENT, bid, collectorName, flag);
				}
			}

			public boolean isPersistent() {
				return isPersistent;
			}

			public void setResetable(boolean flag) {
				isResetable = flag;
				if (bid != null) {
					Activator.getBenchmarkStorage(bUnit, null).setFlag(BenchmarkStorage.TYPE_RESETABLE, bid, collectorName, flag);
				}
			}

			public boolean isResetable() {
				return isResetable;
			}

			public void setPrintDetails(boolean flag) {
				printDetails = flag;
				if (bid != null) {
					Activator.getBenchmarkStorage(bUnit, null).setFlag(BenchmarkStorage.TYPE_DETAILS, bid, collectorName, flag);
				}
			}

			public boolean isPrintDetailsEnabled() {
				return printDetails;
			}
		};
		// If registration throws, reg stays null and close skips the unregister step.
		try {
			reg = (ServiceRegistration<BenchmarkCollector>)PrivilegedRunner.doPrivileged(null, SECURITY, REGISTER_COLLECTOR, bundleContext, collector, null, null);
		} catch (Exception e) {
			/* user without permission */
		}
	}

	/**
	 * Releases the service and drops the in-memory data only; persisted entries are not touched
	 * here.
	 */
	public void close() {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		synchronized (benchmarks) {
			benchmarks.clear();
		}
		synchronized (measurements) {
			measurements.clear();
		}
	}

	/**
	 * Return the current state of the benchmark. If this {@link BenchmarkUtil} is not enabled all the measurement
	 * methods return immediately.
	 * <p>
	 * The state could be chenged via ({@link BenchmarkCollector#setEnabled(boolean)}. The initial state could be set
	 * with one of the system properties
	 * <code>&lt;name&gt;.benchmark=true | false</code> or <code>system.benchmark=true | false</code>. If neither is set
	 * the {@link BenchmarkUtil} is disabled initially.
	 * 
	 * @return the current enabled state.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Add a new measurement entry. The entry will be used to augment event duration lists, when displaying them.
	 * 
	 * @param module
	 *            the module name of the measurement.
	 * @param text
	 *            the signature of the measurement method
	 */
	public void measureNow(String module, String text) {
		// Records a point-in-time event with the current tick and a time spent of -1, since no
		// duration is measured; it is stored under the list lock when persistence is on and a
		// bundle id exists.
		if (enabled) {
			MeasurementsEntry entry = new MeasurementsEntry(module, text, Time.getTick(), -1);
			synchronized (measurements) {
				measurements.add(entry);
				
				if (isPersistent && bid != null) {
					Activator.getBenchmarkStorage(bUnit, null).storeMeasurementEntry(entry, bid, collectorName);
				}
			}
		}
	}

	/**
	 * If this {@link BenchmarkUtil} is enabled mark start of the given event and pushes it into the stack of types.
	 * 
	 * @see BenchmarkUtil#enabled
	 * 
	 * @param event
	 *            a known (previously prepared) event, whose start is to be recorded.
	 * @return -1 when disabled, otherwise the new tick of this event.
	 */
	public long begin(String event) {
		if (!enabled) return -1;
		// The (Map) cast selects the Map overload; a bare null would be ambiguous with the String
		// varargs overload.
		return begin(event, Time.getTick(), (Map)null);
	}

	/**
	 * If this {@link BenchmarkUtil} is enabled mark start of the given event and pushes it into the stack of types.
	 * 
	 * @see BenchmarkUtil#enabled
	 * 
	 * @param event
	 *            a known (previously prepared) event, whose start is to be recorded.
	 * @param currentArguments
	 *            a set of event parameters.
	 * @return -1 when disabled, otherwise the new tick of this event.
	 */
	public long begin(String event, String... currentArguments) {
		// No enabled check here; the overload called returns -1 when disabled.
		return begin(event, Time.getTick(), currentArguments);
	}
	
	/**
	 * If this {@link BenchmarkUtil} is enabled mark start of the given event and pushes it into the stack of types.
	 * 
	 * @see BenchmarkUtil#enabled
	 * 
	 * @param event
	 *            a known (previously prepared) event, whose start is to be recorded.
	 * @param timeStamp explicitly sent timestamp of the start of the event.
	 * @param currentArguments
	 *            a set of event parameters.
	 * @return -1 when disabled, otherwise the new tick of this event.
	 */
	public long begin(String event, long timeStamp, String... currentArguments) {
		if (!enabled) return -1;
		// Arguments are turned into a list string such as "[a, b]" at begin time; a null array
		// gives null.
		Bench e = new Bench(event, currentArguments != null ? Arrays.asList(currentArguments).toString() : null);
		// Each thread gets its own stack on first use, so events must be ended in the reverse
		// order of begin on the same thread.
		synchronized (stack) {
			Stack<Bench> s = stack.get();
			if (s == null) {
				stack.set(s = new Stack<Bench>());
			}
			s.push(e);
		}
		// Opens the measurement at the given tick and returns that tick.
		return e.start(timeStamp);
	}
	
	/**
	 * If this {@link BenchmarkUtil} is enabled mark start of the given event and pushes it into the stack of types with explicitly sent timestamp.
	 * 
	 * @see BenchmarkUtil#enabled
	 * 
	 * @param event
	 *            a known (previously prepared) event, whose start is to be recorded.
	 * @param timeStamp explicitly sent timestamp of the start of the event.
	 * @return -1 when disabled, otherwise the new tick of this event.
	 */
	public long begin(String event, long timeStamp) {
		// The cast selects the Map overload, so no arguments are recorded.
		return begin(event, timeStamp, (Map) null);
	}

	/**
	 * If this {@link BenchmarkUtil} is enabled mark start of the given event and pushes it into the stack of types.
	 * 
	 * @see BenchmarkUtil#enabled
	 * 
	 * @param event
	 *            a known (previously prepared) event, whose start is to be recorded.
	 * @param currentArguments
	 *            a set of event parameters.
	 * @return -1 when disabled, otherwise the new tick of this event.
	 */
	public long begin(String event, Map<String, ?> currentArguments) {
		return begin(event, Time.getTick(), currentArguments);
	}
	
	/**
	 * If this {@link BenchmarkUtil} is enabled mark start of the given event and pushes it into the stack of types with explicitly sent timestamp.
	 * 
	 * @see BenchmarkUtil#enabled
	 * 
	 * @param event a known (previously prepared) event, whose start is to be recorded.
	 * @param timeStamp explicitly sent timestamp of the start of the event.
	 * @param currentArguments a set of event parameters.
	 * @return -1 when disabled, otherwise the new tick of this event.
	 */
	public long begin(String event, long timeStamp, Map<String, ?> currentArguments) {
		if (!enabled) return -1;
		// Map arguments are converted to their string form immediately, with array values turned
		// into lists so that their contents print.
		Bench e = new Bench(event, convertFixArrays(currentArguments));
		synchronized (stack) {
			Stack<Bench> s = stack.get();
			if (s == null) {
				stack.set(s = new Stack<Bench>());
			}
			s.push(e);
		}
		return e.start(timeStamp);
	}
	
	/**
	 * Mark the end of the named event and pop it from the nesting stack of event types. Return the duration
	 * of the event, or -1 when disabled.
	 */
	public long end(String event) {
		if (!enabled) return -1;
		return end(event, Time.getTick());
	}
	
	/**
	 * Example: a value holding int[][] {{1,2},{3}} becomes [[1, 2], [3]]; a plain array would
	 * print only its type and hash.
	 */
	private Object convertValue(Object value) {// converts arrays, also nested ones, to lists so that their content is printed
		if (value != null && value.getClass().isArray()) {
			final int len = Array.getLength(value);
			List<Object> result = new ArrayList<Object>(len);
			for (int i = 0; i < len; i++) {
				result.add(convertValue(Array.get(value, i)));
			}
			return result;
		}
		return value;
	}
	
	/**
	 * A null map gives null; the copy leaves the caller's map unchanged, and entry order in the
	 * result follows HashMap rather than the input.
	 */
	private String convertFixArrays(Map<String, ?> currentArguments) {
		if (currentArguments == null) {
			return null;
		}
		// copy the map with all array values converted by convertValue
		Map<String, Object> output = new HashMap<String, Object>(currentArguments.size());
		for (Map.Entry<String, ?> entry : currentArguments.entrySet()) {
			output.put(entry.getKey(), convertValue(entry.getValue()));
		}
		return output.toString();
	}

	/**
	 * Mark the end of the given event and pop it from the nesting stack of event types.
	 */
	public long end(String event, long timeStamp) {
		if (!enabled) return -1;
		Bench	e;
		synchronized (stack) {
			// Pops before the name check, so a mismatched end still removes the top entry; calling
			// end with no open begin on this thread throws.
			e = stack.get().pop();
		}
		// Example: begin("a"), begin("b"), then end("a") fails with "The current stack element is
		// not a but b".
		if (!event.equals(e.getName())) {
			throw new IllegalStateException("The current stack element is not " + event + " but " + e.getName());
		}
		final long duration = e.end(timeStamp);
		synchronized (benchmarks) {
			Bench global = null;
			global = (Bench)benchmarks.get(event);
			// First completion of an event: this per-call Bench becomes the global entry, with its
			// own call as both minimum and maximum result. Later completions are merged into that
			// entry, and the merged entry is what gets stored.
			if (global == null) {
				e.resultMin = e.resultMax = new BenchmarkResult(duration, e.currentArguments);
				benchmarks.put(event, e);
				if (isPersistent && bid != null) {
					Activator.getBenchmarkStorage(bUnit, null).storeBenchmarkEntry(e, bid, collectorName);
				}
			} else {
				global.merge(e);
				if (isPersistent && bid != null) {
					Activator.getBenchmarkStorage(bUnit, null).storeBenchmarkEntry(global, bid, collectorName);
				}
			}
		}

		return duration;
	}

	/**
	 * If this {@link BenchmarkUtil} is resetable reset statistic data.
	 */
	public void reset() {
		// Does nothing unless resetable.
		if(!isResetable) {
		 return;
		}
		synchronized (benchmarks) {
			// Clears each entry's statistics in place rather than removing it, so event names stay
			// listed; measurements and the stored data for this collector are then dropped.
			for (Iterator<BenchmarkEntry> it = benchmarks.values().iterator(); it.hasNext();) {
				it.next().reset();
			}
		}
		synchronized (measurements) {
			measurements.clear();
			if(bid != null) {
				Activator.getBenchmarkStorage(bUnit, null).resetData(bid, collectorName);
			}
		}
	}

	/**
	 * Return a text representation of the collected data.
	 * This is a <code>public</code> trusted API.
	 * 
	 * @return the text of the statistics.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		synchronized(sb) {
			sb.append("Benchmark (").append(collectorName).append("): benchmarks = [");
			Bench b;
			double time;
			int count;
			synchronized (benchmarks) {
				for (Iterator<BenchmarkEntry> it = benchmarks.values().iterator(); it.hasNext();) {
					b = (Bench)it.next();
					count = b.getCount();
					// Average duration per event: total*1000/count/1000, e.g. a total of 300 over
					// 4 calls gives 75.0; zero calls give 0.
					time = count <= 0 ? 0 : ((double)b.getTotalTime() * 1000) / count / 1000;
					sb.append(b.getName());
					sb.append("~=").append(time);
					if (it.hasNext()) sb.append(", ");
				}
			}
			sb.append("], measurements = [");
			MeasurementsEntry e;
	
			synchronized (measurements) {
				for (Iterator<MeasurementsEntry> i = measurements.iterator(); i.hasNext();) {
					e = i.next();
					// Each measurement prints as module/timestamp/timeSpent:text.
					sb.append(e.getModule()).append('/').append(e.getTimeStamp()).append('/').append(e.getTimeSpent()).append(':').append(e.getText());
				}
			}
			return sb.append(']').toString(); 
		}
	}

	/**
	 * @return Current collector object associated with this instance of the {@link BenchmarkUtil}.
	 */
	public BenchmarkCollector getCollector() {
		return collector;
	}
}
