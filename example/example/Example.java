/*
 * The example: plays the host's and the console's part inside the started framework, calls the
 * jobs of the core bundle and prints what they give.
 */
package example;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.concurrent.AsyncUtil;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.manparser.AttributePair;
import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.manparser.ManifestHeader;
import com.zalnoren.util.manparser.ManifestParser;
import com.zalnoren.util.osgievents.OSGiBundlePropertiesHelper;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.ManagedLog;

/**
 * Runs the jobs when the framework starts it.
 */
public class Example implements BundleActivator {

	/**
	 * The context passed to start. It is kept so that every job method can read framework
	 * properties and look up services through it, and it is set before any job runs.
	 */
	private BundleContext bc;

	@Override
	public void start(BundleContext context) throws Exception {
		bc = context;
		// The launcher sets example.run for each framework start. The value "restart" marks the
		// second start on the storage of the first, so only the read-back of the benchmark
		// collector runs. Any other value, or none, runs every job below in order.
		if ("restart".equals(bc.getProperty("example.run"))) {
			benchmarksAfterRestart();
			return;
		}
		// The jobs run one after another on the thread that starts this bundle. The benchmarks job
		// sets each collector service resetable before its instances close, and the restart run
		// later prints the collector's state read back on the same storage.
		bundleStart();
		benchmarks();
		logging();
		bundleProperties();
		commands();
		manifest();
		asyncTasks();
		processes();
	}

	/**
	 * The jobs run to completion inside start, so stop has nothing of its own to undo.
	 */
	@Override
	public void stop(BundleContext context) {
	}

	/**
	 * Looks up the bundle that holds the Log class. It prints that bundle's symbolic name, version
	 * and state, showing the state by name only when it is ACTIVE and otherwise as its int value,
	 * then lists the packages it exports.
	 */
	private void bundleStart() {
		System.out.println("--- bundle start");
		final Bundle b = FrameworkUtil.getBundle(Log.class);
		System.out.println(b.getSymbolicName() + " " + b.getVersion() + " state "
				+ (b.getState() == Bundle.ACTIVE ? "ACTIVE" : String.valueOf(b.getState())));
		// Each osgi.wiring.package capability of the current wiring is one exported package. Its
		// attributes hold the package name under the namespace key and its version under
		// "version".
		for (BundleCapability c : b.adapt(BundleWiring.class).getCapabilities("osgi.wiring.package")) {
			System.out.println("  exports " + c.getAttributes().get("osgi.wiring.package") + " "
					+ c.getAttributes().get("version"));
		}
		// reaches the host stand-ins only when the activator handed its context to Log
		final Log log = new Log(Example.class);
		log.fault(1, "example fault", null);
		log.trigger("example");
	}

	/**
	 * Two threads run the same nested begin/end pairs on one BenchmarkUtil at the same time, so
	 * the printed statistics include concurrent nesting of "outer" and "inner". The extra argument
	 * of "inner" is the name of the thread that opened it: "other", or the start thread's name.
	 */
	private void benchmarks() throws Exception {
		System.out.println("--- benchmarks (example.benchmark=" + System.getProperty("example.benchmark") + ")");
		final BenchmarkUtil bench = new BenchmarkUtil(bc, "example");
		// The inner pair opens and closes inside the outer pair, ending in reverse order of
		// beginning. The 20 ms sleep gives each pair a duration above zero.
		final Runnable nested = () -> {
			bench.begin("outer");
			bench.begin("inner", "arg", Thread.currentThread().getName());
			sleep(20);
			bench.end("inner");
			bench.end("outer");
		};
		final Thread other = new Thread(nested, "other");
		other.start();
		// The start thread runs the same runnable while "other" runs, then joins it, so both have
		// ended before measureNow and the print.
		nested.run();
		other.join();
		bench.measureNow("example", "after both threads");
		System.out.println(bench);
		// reset is called before any collector service has been marked resetable. The following
		// print shows what the collector holds after a reset in that state.
		bench.reset();
		System.out.println("after reset (not resetable): " + bench);
		// A null filter lists every BenchmarkCollector service, not only the one named example.
		// Each collector found is printed and then marked resetable.
		for (ServiceReference<BenchmarkCollector> ref : bc.getServiceReferences(BenchmarkCollector.class, null)) {
			final BenchmarkCollector collector = bc.getService(ref);
			System.out.println("collector service " + collector.getName() + ": enabled " + collector.isEnabled()
					+ ", persistent " + collector.isPersistent() + ", resetable " + collector.isResetable()
					+ ", entries " + collector.getBenchmarkEntries().length + ", measurements "
					+ collector.getMeasurementsEntries().length);
			collector.setResetable(true);
		}
		// The second instance with the same name is created only after the first is closed. Its
		// print shows the resetable flag as its collector reports it after the loop above.
		bench.close();
		final BenchmarkUtil again = new BenchmarkUtil(bc, "example");
		System.out.println("second instance, resetable " + again.getCollector().isResetable() + ": " + again);
		again.close();
		// The launcher sets no unset.benchmark property. This instance shows isEnabled, the result
		// of begin and the collector string for that case, and is closed at once.
		final BenchmarkUtil unset = new BenchmarkUtil(bc, "unset");
		System.out.println("unset.benchmark not set: enabled " + unset.isEnabled() + ", begin " + unset.begin("x")
				+ ", " + unset);
		unset.close();
	}

	/**
	 * Logs one message of each level through Log, then lowers the print level to WARN so that a
	 * later info is logged but not printed. It times a 10 ms block with begin and end, and finally
	 * reads back this bundle's entries from the LogReaderService.
	 */
	private void logging() throws Exception {
		System.out.println("--- logging (log level " + Log.DEFAULT_LOG_LEVEL + ", print level "
				+ Log.DEFAULT_PRINT_LEVEL + ")");
		final Log log = new Log(Example.class);
		log.error("an error", null);
		log.warning("a warning", null);
		log.info("an info");
		log.debug("a debug message", null);
		log.setPrintLevel(Log.WARN);
		log.info("an info that is logged but not printed");
		log.setMeasurements(true);
		log.begin("work");
		sleep(10);
		System.out.println("measured work: " + log.end("work") + " ms");
		log.printMeasurements();
		log.fault(7, "an unknown fault action", null);
		final LogReaderService reader = bc.getService(bc.getServiceReference(LogReaderService.class));
		for (Enumeration<LogEntry> e = reader.getLog(); e.hasMoreElements();) {
			final LogEntry entry = e.nextElement();
			// Only entries logged by this bundle are printed, and those whose logger name starts
			// with "Events." are skipped.
			if (entry.getBundle().equals(bc.getBundle()) && !entry.getLoggerName().startsWith("Events.")) {
				System.out.println("  log reader: " + entry.getLogLevel() + " " + entry.getMessage());
			}
		}
		log.close();

		// The mapping names int keys. The same names NET and DB are the property keys of the
		// configuration below, and getLevel(1) and getLevel(2) read them back by key.
		final HashIntObjNS mapping = new HashIntObjNS();
		mapping.put(1, "NET");
		mapping.put(2, "DB");
		final ManagedLog managed = new ManagedLog(bc, mapping, "example.log", null);
		final ConfigurationAdmin admin = bc.getService(bc.getServiceReference(ConfigurationAdmin.class));
		// A null location leaves the configuration unbound. ConfigurationAdmin then binds it to
		// the first bundle that registers a managed service for the pid example.log.
		final Configuration config = admin.getConfiguration("example.log", null);
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(ManagedLog.DEBUG_PROP, Boolean.TRUE);
		props.put("NET", Boolean.TRUE);
		props.put("DB", Boolean.FALSE);
		// ConfigurationAdmin delivers the update asynchronously. The loop therefore polls getDebug
		// every 100 ms for at most 50 rounds, about 5 s, and stops as soon as debug is on.
		config.update(props);
		for (int i = 0; i < 50 && !managed.getDebug(); i++) {
			sleep(100);
		}
		System.out.println("ManagedLog after the configuration: debug " + managed.getDebug() + ", NET "
				+ managed.getLevel(1) + ", DB " + managed.getLevel(2));
		// The two calls differ only in key: 1 is NET, set to true above, and 2 is DB, set to
		// false.
		managed.logDebug("example", 1, "a NET debug message", null);
		managed.logDebug("example", 2, "a DB debug message, not logged", null);
		config.delete();
		managed.close();
		final HashIntObjNS wrong = new HashIntObjNS();
		wrong.put(33, "BAD");
		// Only IllegalArgumentException is caught, and its message is printed. Any other failure
		// of the constructor propagates out of start.
		try {
			new ManagedLog(bc, wrong, "example.wrong", null);
		} catch (IllegalArgumentException e) {
			System.out.println("mapping key 33: " + e.getMessage());
		}
	}

	/**
	 * Prints three maps built by OSGiBundlePropertiesHelper: one from the core bundle, one filled
	 * from the ConfigurationAdmin service reference, and one filled from an IOException. Each is
	 * printed through show.
	 */
	private void bundleProperties() {
		System.out.println("--- bundle properties helper");
		final Bundle core = FrameworkUtil.getBundle(Log.class);
		System.out.println("bundle: " + show(OSGiBundlePropertiesHelper.getBundleProperties(core)));
		final ServiceReference<?> ref = bc.getServiceReference(ConfigurationAdmin.class);
		System.out.println("service: "
				+ show(OSGiBundlePropertiesHelper.fillProperties(new TreeMap<String, Object>(), ref)));
		System.out.println("exception: " + show(OSGiBundlePropertiesHelper
				.fillProperties(new TreeMap<String, Object>(), new IOException("disk full"))));
	}

	/**
	 * Registers the ExampleCommands group, finds it as a PluggableCommands service with the filter
	 * (group=example), and sends it the lines a console would send.
	 */
	private void commands() throws Exception {
		System.out.println("--- pluggable commands");
		final ExampleCommands commands = new ExampleCommands(bc);
		commands.register();
		// If no service matches, the collection is empty, next throws NoSuchElementException and
		// start fails.
		final ServiceReference<PluggableCommands> ref = bc
				.getServiceReferences(PluggableCommands.class, "(group=example)").iterator().next();
		final PluggableCommands console = bc.getService(ref);
		System.out.println("group " + console.getGroupName() + ": " + console.getGroupHelpMessage());
		// The lines call repeat by name with the option -word and by the alias rep, and pass a map
		// literal to show-map. They also look up a bundle by symbolic name and by id 0, call add
		// with two arguments and with one, and send an unknown name.
		final String[][] lines = { { "repeat", "3", "-word", "hi" }, { "rep", "2" },
				{ "show-map", "{a=int:0x10,b=x,c=long[1,2],d=<x,y>,e={f=g}}" },
				{ "bundle", "com.zalnoren.mbs.core.api" }, { "bundle", "0" }, { "add", "40", "2" }, { "add", "1" },
				{ "nope" } };
		for (String[] line : lines) {
			System.out.println("> " + String.join(" ", line));
			// The first word is the command name and the rest are its arguments, copied from index
			// 1. For { "nope" } the copied range is empty.
			console.executeCommand(line[0], Arrays.copyOfRange(line, 1, line.length), System.out);
		}
		for (CommandInfo info : console.getCommandsInfo()) {
			// Usage text may span several lines, so newlines become spaces and each command's help
			// fits on one printed line.
			System.out.println("help " + Arrays.asList(info.getNames()) + ": " + info.getUsage().replace('\n', ' '));
		}
		commands.close();
	}

	/**
	 * Parses five headers and prints their clauses. It then turns Provide-Capability into a
	 * Capability and the other headers into Requirements, and checks each Require-Capability
	 * filter against that capability.
	 */
	private void manifest() throws Exception {
		System.out.println("--- manifest parsing");
		header("Import-Package",
				"org.osgi.framework;version=\"[1.8,2)\",com.example.a;com.example.b;resolution:=optional");
		// The typed attributes version:Version, sizes:List<Long> and ratio:Double let header print
		// the class the parser gave each value.
		final ManifestHeader provides = header("Provide-Capability",
				"example.codec;example.codec=json;version:Version=1.5;sizes:List<Long>=\"1,2,3\";ratio:Double=0.5");
		final ManifestHeader requires = header("Require-Capability",
				"example.codec;filter:=\"(&(example.codec=json)(version>=1.2))\",example.codec;filter:=\"(example.codec=xml)\"");
		final ManifestHeader ee = header("Bundle-RequiredExecutionEnvironment", "JavaSE-17,OSGi/Minimum-1.2");
		final ManifestHeader nativeCode = header("Bundle-NativeCode",
				"lib/linux/libx.so;osname=Linux;processor=x86-64;processor=aarch64;osversion=5.0,*");
		// The header has one clause, so its first capability is the codec capability used for
		// matching below.
		final Capability codec = ManifestParser.getCapabilities(provides, null).get(0);
		for (ManifestHeader h : new ManifestHeader[] { ee, nativeCode }) {
			final Requirement r = ManifestParser.getRequirements(h, null).get(0);
			System.out.println(h.getName() + " " + r.getNamespace() + " " + r.getDirectives());
		}
		// The first filter needs example.codec=json and version>=1.2, which the capability's json
		// and 1.5 satisfy. The second needs xml, which differs from json.
		for (Requirement wanted : ManifestParser.getRequirements(requires, null)) {
			System.out.println("match " + wanted.getDirectives().get("filter") + ": " + ManifestClause.match(wanted, codec));
		}
		try {
			// The value opens a quote and never closes it. The catch prints the exception's
			// message and line.
			ManifestParser.parse("Import-Package", "a;version=\"1.0");
		} catch (InvalidManifestException e) {
			System.out.println("malformed: " + e.getMessage() + " in " + e.getLine());
		}
	}

	/**
	 * Queues tasks on one AsyncUtil whose callback prints a task it reports as hanged, including
	 * one task that sleeps 5000 ms. The start thread then waits 1500 ms before checking a null
	 * task and a task submitted after close.
	 */
	private void asyncTasks() {
		System.out.println("--- serial async tasks");
		final AsyncUtil async = new AsyncUtil(500, 1000, task -> System.out.println("hanged: " + task));
		async.open();
		for (String name : new String[] { "first", "second" }) {
			async.executeAsyncTask(task(name, 50));
		}
		async.executeAsyncTask(task("hanging", 5000));
		async.executeAsyncTask(task("after the hang", 0));
		sleep(1500);
		try {
			// Each catch takes a single exception type and prints its message:
			// IllegalArgumentException for the null task, IllegalStateException after close.
			async.executeAsyncTask(null);
		} catch (IllegalArgumentException e) {
			System.out.println("null task: " + e.getMessage());
		}
		async.close();
		try {
			async.executeAsyncTask(task("too late", 0));
		} catch (IllegalStateException e) {
			System.out.println("after close: " + e.getMessage());
		}
	}

	/**
	 * Returns a runnable that prints its name and the thread it runs on, then sleeps ms. toString
	 * returns the name, so the hang callback prints it. An interrupt ends the sleep early and is
	 * reported, not rethrown.
	 */
	private static Runnable task(String name, long ms) {
		return new Runnable() {
			public void run() {
				System.out.println("task " + name + " on " + Thread.currentThread().getName());
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					System.out.println("task " + name + " interrupted");
				}
			}

			public String toString() {
				return name;
			}
		};
	}

	/**
	 * Runs a shell loop that prints ready, then for each line read writes "got" plus the line to
	 * stdout and "warn" plus the line to stderr, exiting with status 3 on quit. The callback
	 * prints each line by stream and the close events.
	 */
	private void processes() throws Exception {
		System.out.println("--- monitored processes");
		final TerminalMonitoredProcessCallback callback = new TerminalMonitoredProcessCallback() {
			public void onOutLine(String line, TerminalMonitoredProcess process) {
				System.out.println("out: " + line);
			}

			public void onErrLine(String line, TerminalMonitoredProcess process) {
				System.out.println("err: " + line);
			}

			public void onClose(MonitoredProcess process) {
				System.out.println("closed");
			}

			public void onCloseHang(MonitoredProcess process) {
				System.out.println("close hangs");
			}
		};
		final TerminalMonitoredProcess echo = new TerminalMonitoredProcess(new String[] { "sh", "-c",
				"echo ready; while read l; do echo \"got $l\"; echo \"warn $l\" >&2; [ \"$l\" = quit ] && exit 3; done" },
				50, false, callback);
		echo.skipLines(300);
		// The script answers hello with "got hello" on stdout and "warn hello" on stderr. The
		// printed value is what write returns within 500 ms.
		System.out.println("response: " + echo.write("hello\n", 500));
		// After quit the script prints its two lines and exits with status 3, which the next line
		// prints through waitFor.
		echo.write("quit\n");
		System.out.println("exit code: " + echo.waitFor(3000));
		// sleep 60 would run a minute. destroy ends it, and its returned exit code is printed.
		final MonitoredProcess sleeper = new MonitoredProcess(new String[] { "sleep", "60" }, 50, false, callback);
		System.out.println("sleeper running: " + sleeper.isRunning());
		System.out.println("destroyed, exit code: " + sleeper.destroy(1000));
	}

	/**
	 * Parses one header and prints each clause, its attributes with the simple class name of each
	 * value, then its directives with ":=". It returns the parsed header so that manifest can turn
	 * it into capabilities or requirements.
	 */
	private static ManifestHeader header(String name, String value) throws InvalidManifestException {
		final ManifestHeader header = ManifestParser.parse(name, value);
		System.out.println(name + ":");
		for (ManifestClause c : header.getClauses()) {
			final StringBuilder sb = new StringBuilder("  " + c.getClause());
			for (AttributePair a : c.getAttributes()) {
				sb.append(" ").append(a.key).append("=").append(a.value).append(" (")
						.append(a.value.getClass().getSimpleName()).append(")");
			}
			for (AttributePair d : c.getDirectives()) {
				sb.append(" ").append(d.key).append(":=").append(d.value);
			}
			System.out.println(sb);
		}
		return header;
	}

	/**
	 * Copies into a TreeMap, which sorts the keys for printing and leaves the caller's map
	 * unchanged. Each Object[] value is wrapped in a list, so it prints its elements instead of an
	 * array identity string.
	 */
	private static String show(Map<String, Object> map) {
		final Map<String, Object> shown = new TreeMap<String, Object>(map);
		shown.replaceAll((k, v) -> v instanceof Object[] ? Arrays.asList((Object[]) v) : v);
		return shown.toString();
	}

	/**
	 * Runs only on the restart start. It creates the collector named example again on the storage
	 * kept from the first run, prints what it holds, resets, prints again and closes.
	 */
	private void benchmarksAfterRestart() {
		System.out.println("--- benchmarks after restart");
		final BenchmarkUtil bench = new BenchmarkUtil(bc, "example");
		System.out.println("read back: " + bench);
		bench.reset();
		System.out.println("after reset (resetable): " + bench);
		bench.close();
	}

	/**
	 * An interrupt is not rethrown but restored on the thread, so callers continue and the thread
	 * stays marked interrupted.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
