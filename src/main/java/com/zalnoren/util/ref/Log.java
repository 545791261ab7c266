/*
 * Sends leveled messages to two independent outputs: the OSGi LogService of the owning bundle and
 * a console logger shared by all instances. Each instance has its own log level and print level.
 * Process-wide defaults are read from system properties in the static initializer, and the
 * constructor can override them with properties keyed by the bundle's symbolic name. The log
 * service is looked up lazily on the first message through the privileged dispatcher, cached until
 * close(), and guarded per thread against re-entrant lookups. Static state filled by
 * setBundleContext holds the framework-access and fault-manager services that trigger, measure and
 * fault use for every instance; optional MicroBench timing exists while measurements are on.
 */
package com.zalnoren.util.ref;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.misc.BasicUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log functionality.
 */
public class Log implements LogInterface, PrivilegedDispatcher {

    /**
     * Level error for log messages.
     */
    public static final int ERR = 1;

    /**
     * Level warning for log messages.
     */
    public static final int WARN = 2;

    /**
     * Level info for log messages.
     */
    public static final int INFO = 3;

    /**
     * Level debug for log messages.
     */
    public static final int DEBUG = 4;

    /**
     * Used for this class's own failures (unparsable properties, a log service throwing), not for
     * the messages passed to msg.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Log.class.getName());

    /**
     * Sentinel print level meaning "print whatever the current log level lets through"; 100 lies
     * outside ERR..DEBUG, and getPrintLevel and msg resolve it to logLevel at each use.
     */
    static final int MATCH_LOG_LEVEL = 100;

    /**
     * Must stay above CONSOLE and the static block: static initializers run in text order and both
     * read system properties through this helper, so moving it lower would leave it null when they
     * run.
     */
    protected static SecurityUtil securityUtil = new SecurityUtil(false);

    /**
     * An AsyncLogger when "mbs.log.usedispatcher" is true and it can be obtained, otherwise a
     * ConsoleLogger; chosen once at class load.
     */
    private static final com.zalnoren.util.log.Logger CONSOLE = initLogger();

    /**
     * A message reaches the log service only if its level number is at most this, so ERR(1) passes
     * at every valid level and DEBUG(4) only at DEBUG.
     */
    @SuppressWarnings("synthetic-access")
    private int logLevel = DEFAULT_LOG_LEVEL;

    @SuppressWarnings("synthetic-access")
    private int printLevel = DEFAULT_PRINT_LEVEL;

    @SuppressWarnings("synthetic-access")
    private boolean measurements = DEFAULT_MEASUREMENTS;

    /**
     * Non-null only while measurements is on; the constructor and setMeasurements keep the two in
     * step, and the measurement methods treat null as "do nothing".
     */
    private MicroBench bench;

    /**
     * Cached service, filled by getService0 and cleared by close so the next lookup starts over.
     */
    LogService log;

    /**
     * Reference the cached service came from; close passes it to ungetService.
     */
    ServiceReference logRef;

    static {
        // Built-in defaults: INFO for logging and print level 0, which prints nothing because
        // every real level is 1 or more.
        int defaultLogLevel = INFO;
        int defaultPrintLevel = 0;
        boolean debug = false;
        boolean printOnConsole = false;
        boolean measurements = false;

        debug = getBoolProp("mbs.util.ref.log.debug");
        printOnConsole = (getBoolProp("mbs.util.ref.log.printOnConsole"));

        measurements = (getBoolProp("mbs.measurements.full"))
                || (getBoolProp("mbs.measurements.bundles"));

        defaultLogLevel = getIntProp("mbs.util.ref.log.level", defaultLogLevel);
        defaultPrintLevel = getIntProp("mbs.util.ref.log.printLevel", defaultPrintLevel);

        // Applied after the numeric property, so mbs.util.ref.log.debug=true wins over
        // mbs.util.ref.log.level=2 and gives 4.
        if (debug) {
            defaultLogLevel = DEBUG;
        }
        // Copies the final log level rather than the MATCH_LOG_LEVEL sentinel, so debug=true plus
        // printOnConsole=true yields print level 4 whatever printLevel says.
        if (printOnConsole) {
            defaultPrintLevel = defaultLogLevel;
        }

        // These blank finals are declared after this block; Java allows assigning them here by
        // simple name, and the instance field initializers that read them run only at
        // construction, after class initialization has finished.
        DEFAULT_LOG_LEVEL = defaultLogLevel;
        DEFAULT_PRINT_LEVEL = defaultPrintLevel;
        DEFAULT_MEASUREMENTS = measurements;
    }

    /**
     * Default Log level. Set from "mbs.util.ref.log.level" system property.
     */
    public static final int DEFAULT_LOG_LEVEL;

    /**
     * Default console print level. Set from "mbs.util.ref.log.printLevel" system property.
     */
    public static final int DEFAULT_PRINT_LEVEL;

    /**
     * Default measurements settings. Set from "mbs.measurements.full" or "mbs.measurements
     * .bundles" system properties.
     */
    public static final boolean DEFAULT_MEASUREMENTS;

    /**
     * Print the log messages on the standard output. Kept for backward compatibility. Corresponds
     * to {@link #DEBUG}.
     *
     * @deprecated Please use {@link #setLogLevel(int)} {@link #setPrintLevel(int)}
     *            <code>printOnConsole</code> property.
     */
    @Deprecated
    public boolean debug;

    /**
     * Finds the bundle that loaded clazz and returns its context; under a security manager the
     * lookup runs inside doPrivileged, so this class's permissions are the ones checked.
     */
    private static BundleContext getBundleContext(Class<?> clazz) {
        if (null == System.getSecurityManager()) {
            return FrameworkUtil.getBundle(clazz).getBundleContext();
        }
        return AccessController.doPrivileged(new PrivilegedAction<BundleContext>() {

            @Override
            public BundleContext run() {
                return FrameworkUtil.getBundle(clazz).getBundleContext();
            }

        });
    }

    /**
     * Set only by close and never cleared, so a closed instance drops every later message, console
     * output included.
     */
    private boolean isClosed = false;

    /**
     * Null means no log service is ever used: getService returns null, close does nothing and only
     * console output remains.
     */
    protected final BundleContext bc;

    /**
     * Tags console entries and measure lines; stays 0 when there is no context or bundle.
     */
    private long bundleId = 0;

    /**
     * Context the shared static services were obtained through, kept so setBundleContext(null) can
     * release them through it.
     */
    private static BundleContext coreApiBundleContext = null;

    /**
     * Creates this logger. The log level, the print level and the measurements of this Log are
     * read from the properties "[bundle.symbolic.name].logLevel" -> [level_number],
     * "[bundle.symbolic.name].logPrintLevel" -> [level_number] and
     * "[bundle.symbolic.name].measurements" -> [true/false] of the bundle of the given class. For
     * additional information see {@link #DEFAULT_LOG_LEVEL}, {@link #DEFAULT_PRINT_LEVEL} and
     * {@link #DEFAULT_MEASUREMENTS}.
     *
     * @param clazz of the calling package
     */
    public Log(Class clazz) {
        // Reads the per-bundle level properties as described above.
        this(getBundleContext(clazz), true);
    }

    /**
     * Creates this logger. The log level, the print level and the measurements of this Log are
     * read from the properties <li>"[bundle.symbolic.name].logLevel" -> [level_number]
     * <li>"[bundle.symbolic.name].logPrintLevel" -> [level_number]
     * <li>"[bundle.symbolic.name].measurements" -> [true/false] of the bundle of the given class.
     * For additional information see {@link #DEFAULT_LOG_LEVEL}, {@link #DEFAULT_PRINT_LEVEL} and
     * {@link #DEFAULT_MEASUREMENTS}.
     *
     * @param clazz of the calling package
     * @param initLevels if the keys should be used or not
     */
    public Log(Class clazz, boolean initLevels) {
        this(getBundleContext(clazz), initLevels);
    }

    /**
     * Creates this logger. The log level, the print level and the measurements of this Log are
     * read from the properties <li>"[bundle.symbolic.name].logLevel" -> [level_number]
     * <li>"[bundle.symbolic.name].logPrintLevel" -> [level_number]
     * <li>"[bundle.symbolic.name].measurements" -> [true/false] of the bundle of the context.
     *
     * @param bc for tracking and getting the logging service
     */
    public Log(BundleContext bc) {
        this(bc, true);
    }

    /**
     * Creates this logger. The log level, the print level and the measurements of this Log are
     * read from the properties <li>"[bundle.symbolic.name].logLevel" -> [level_number]
     * <li>"[bundle.symbolic.name].logPrintLevel" -> [level_number]
     * <li>"[bundle.symbolic.name].measurements" -> [true/false] of the bundle of the context.
     * For additional information see {@link #DEFAULT_LOG_LEVEL}, {@link #DEFAULT_PRINT_LEVEL} and
     * {@link #DEFAULT_MEASUREMENTS}.
     *
     * @param bc for tracking and getting the logging service
     * @param initLevels if the keys should be used or not
     */
    public Log(BundleContext bc, boolean initLevels) {
        // Level setup runs only when initLevels is true and a context exists; otherwise the field
        // initializers' process defaults stay. A bundle without a symbolic name gets no overrides.
        // Measurements become on if either the per-bundle property or the default is true, so a
        // per-bundle "false" cannot turn off a true default.
        Bundle b = null;
        if (initLevels && bc != null) {
            b = bc.getBundle();
            String name = b != null ? b.getSymbolicName() : "";
            if (name != null) {
                // setLogLevel and setPrintLevel are final, so calling them from the constructor
                // cannot reach a subclass override before the subclass is initialized.
                setLogLevel(getIntProp(name + ".logLevel", DEFAULT_LOG_LEVEL));
                setPrintLevel(getIntProp(name + ".logPrintLevel", DEFAULT_PRINT_LEVEL));
                measurements = getBoolProp(name + ".measurements") || DEFAULT_MEASUREMENTS;
            }
        }

        // Runs after the per-bundle settings so the bench matches the final measurements value.
        if (measurements) {
            bench = new MicroBench();
        }
        this.bc = bc;
        if (bc != null) {
            // Reuses the bundle fetched above, or fetches it here when level setup was skipped.
            if (b == null) {
                b = bc.getBundle();
            }
            if (b != null) {
                bundleId = b.getBundleId();
            }
        } else {
            bundleId = 0;
        }
    }

    private static FrameworkAccess frameworkAccess = null;

    private static ServiceReference frameworkAccessRef = null;

    private static FaultManager fm;

    private static ServiceReference fmRef = null;

    /*
     * Gets the framework access and fault manager services from the given context, or releases
     * them if the context is null.
     */
    public static void setBundleContext(BundleContext context) {
        if (context != null) {
            coreApiBundleContext = context;
            if (frameworkAccess == null) {
                frameworkAccessRef =
                        coreApiBundleContext
                                .getServiceReference(FrameworkAccess.class.getName());
                if (frameworkAccessRef != null) {
                    frameworkAccess =
                            (FrameworkAccess) coreApiBundleContext.getService(frameworkAccessRef);
                }
            }
            if (fm == null) {
                fmRef = coreApiBundleContext.getServiceReference(FaultManager.class.getName());
                if (fmRef != null) {
                    fm = (FaultManager) coreApiBundleContext.getService(fmRef);
                }
            }
        } else {
            if (frameworkAccessRef != null) {
                coreApiBundleContext.ungetService(frameworkAccessRef);
                frameworkAccessRef = null;
                frameworkAccess = null;
            }
            if (fmRef != null) {
                coreApiBundleContext.ungetService(fmRef);
                fmRef = null;
                fm = null;
            }
            coreApiBundleContext = context;
        }
    }

    /**
     * Gets if messages are be printed on console. Kept for backward compatibility.
     *
     * @return if messages are be printed on console
     * @deprecated Please use {@link #getPrintLevel()}
     *
     */
    @Deprecated
    @Override
    public boolean getPrintOnConsole() {
        // True when the print level is DEBUG or is the sentinel while logging at DEBUG; after
        // setPrintOnConsole(true) then setLogLevel(INFO) this returns false.
        return printLevel == DEBUG || (printLevel == MATCH_LOG_LEVEL && logLevel == DEBUG);
    }

    /**
     * Option for printing on console. Kept for backward compatibility.
     *
     * @param val new value
     * @deprecated Please use {@link #setPrintLevel(int)}
     */
    @Deprecated
    @Override
    public void setPrintOnConsole(boolean val) {
        // True stores the sentinel so printing follows later log level changes; false goes back to
        // DEFAULT_PRINT_LEVEL, not to 0.
        setPrintLevel(val ? MATCH_LOG_LEVEL : DEFAULT_PRINT_LEVEL);
    }

    /**
     * Sets the log level for log, i.e. {@link #ERR}, {@link #DEBUG} and so on. All messages of
     * higher than this levels will be skipped.
     *
     * @param level
     */
    public final void setLogLevel(int level) {
        // Keeps the deprecated public debug field in step with the level.
        logLevel = level;
        debug = DEBUG == level;
    }

    /**
     * Gets the log level of messages that this Log with, i.e. {@link #ERR}, {@link #DEBUG} and so
     * on. All higher messages will be skipped.
     *
     * @return the log level
     */
    public final int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the level of log messages that should be also displayed in stand alone mode.
     *
     * @param level of log messages to be displayed. The default value for this property is
     *            {@link #DEFAULT_PRINT_LEVEL}
     */
    public final void setPrintLevel(int level) {
        printLevel = level;
    }

    /**
     * Gets the level of log messages that should be also displayed in stand alone mode.
     *
     * @return level of log messages to be displayed. The default value for this property is
     *           {@link #DEFAULT_PRINT_LEVEL}
     */
    public final int getPrintLevel() {
        // Resolves the sentinel: print level 100 with log level 2 reports 2.
        return printLevel == MATCH_LOG_LEVEL ? logLevel : printLevel;
    }

    /*
     * Gets the value of option for debugging. Kept for backward compatibility.
     *
     * @return if the debugging option is on or off
     */
    @Override
    public boolean getDebug() {
        // Derived from logLevel only; the deprecated public debug field is not consulted.
        return DEBUG == logLevel;
    }

    /**
     * Option for enabling debug messages. The default value is {@link #DEFAULT_LOG_LEVEL}. Kept
     * for backward compatibility.
     *
     * @param val new value
     * @deprecated Please use {@link #setLogLevel(int)}
     */
    @Override
    @Deprecated
    public void setDebug(boolean val) {
        // False restores DEFAULT_LOG_LEVEL, which is DEBUG itself when mbs.util.ref.log.debug was
        // set, so getDebug can still return true afterwards.
        setLogLevel(val ? DEBUG : DEFAULT_LOG_LEVEL);
    }

    /**
     * Closes this logger.
     */
    @Override
    public void close() {
        // Without a context nothing is marked closed or released. logRef is read once into a local
        // so the null check and ungetService use the same reference.
        if (bc != null) {
            isClosed = true;
            final ServiceReference logRefLocal = logRef;
            if (logRefLocal != null) {
                bc.ungetService(logRefLocal);
                log = null;
                logRef = null;
            }
        }
    }

    /**
     * Triggers the execution of the requested synthetic API trigger.
     *
     * @param module Module ID
     */
    public void trigger(String module) {
        // Does nothing unless setBundleContext obtained a FrameworkAccess service.
        if (frameworkAccess != null) {
            frameworkAccess.trigger(module);
        }
    }

    /**
     * Logs debugging message.
     *
     * @param message
     * @param ex exception, if present
     */
    @Override
    public void debug(String message, Throwable ex) {
        msg(DEBUG, message, ex);
    }

    /**
     * Logs error message.
     *
     * @param message
     * @param ex exception, if present
     */
    @Override
    public void error(String message, Throwable ex) {
        msg(ERR, message, ex);
    }

    /**
     * Logs warning message.
     *
     * @param message
     * @param ex exception, if present
     */
    @Override
    public void warning(String message, Throwable ex) {
        msg(WARN, message, ex);
    }

    /**
     * Logs information message.
     *
     * @param message
     */
    @Override
    public void info(String message) {
        msg(INFO, message, null);
    }

    /**
     * Add a message to the log for future examination.
     *
     * @param msg the message for the log
     *
     * @deprecated
     */
    @Deprecated
    public void measure(String msg) {
        // With framework access the text goes straight to it as "DEBUG <bundleId> <msg>" (bundle
        // 7, "x" gives "DEBUG 7 x"), bypassing both level checks; otherwise it falls back to
        // debug(), which the log and print levels filter.
        if (!measurements) {
            return;
        }

        FrameworkAccess acc = frameworkAccess;
        if (acc != null) {
            acc.log("DEBUG " + bundleId + " " + msg, false);
        } else {
            debug(msg, null);
        }
    }

    /**
     * Returns whether measurements are to be printed in this log
     *
     * @return <code>true</code> if measurements are to be printed
     */
    public boolean getMeasurements() {
        return measurements;
    }

    /**
     * Sets wheather measurements are to be printed in this log
     *
     * @param measurements
     */
    public void setMeasurements(boolean measurements) {
        // Re-enabling keeps an existing bench and its statistics; disabling discards them.
        this.measurements = measurements;
        if (measurements) {
            if (bench == null) {
                bench = new MicroBench();
            }
        } else {
            bench = null;
        }
    }

    /**
     * error handling mechanism
     *
     * @param action fault action id: 0 log fault, 1 framework restart, 2 framework clean
     *            restart, 3 OS restart, 4 OS clean restart
     * @param message - some additional info for the fault
     * @param exc - the exception that produces this error
     */
    public void fault(final int action, final String message, final Throwable exc) {
        // Labels the message by action and logs it at ERR through msg, so closed state and levels
        // apply; an unknown action 7 gives "[FAULT#7]" with no trailing space. The fault manager,
        // when present, gets the message with the exception's toString appended directly and no
        // separator.
        String actionMsg;
        switch (action) {
        case 0:
            actionMsg = "[LOG FAULT] ";
            break;
        case 1:
            actionMsg = "[FW_RESTART FAULT] ";
            break;
        case 2:
            actionMsg = "[FW_CLEAN_RESTART FAULT] ";
            break;
        case 3:
            actionMsg = "[OS_RESTART FAULT] ";
            break;
        case 4:
            actionMsg = "[OS_CLEAN_RESTART FAULT] ";
            break;
        default:
            actionMsg = "[FAULT#" + action + "]";
        }
        error(actionMsg + message, exc);
        final FaultManager fmLocal = fm;
        if (fmLocal != null) {
            fmLocal.fault(action, exc == null ? message : message + exc.toString());
        }
    }

    /**
     * Starts measurement for specified event.
     *
     * @param eventName event to start measure for
     *
     * @deprecated
     */
    @Deprecated
    public final void begin(String eventName) {
        // MicroBench throws IllegalStateException when this event is already running; the warning
        // is built only when the log level admits warnings.
        if (bench == null) {
            return;
        }
        try {
            bench.begin(eventName);
        } catch (final IllegalStateException ise) {
            if (logLevel >= WARN) {
                warning(NLS.fmt(Messages.WARN_MEASUREMENT_STATE, eventName), ise);
            }
        }
    }

    /**
     * Stops measurement for specified event and output the times.
     *
     * @param eventName event for which to stop the measurement
     *
     * @deprecated
     */
    @Deprecated
    public final long end(String eventName) {
        // Returns 0 when measurements are off, -1 when the event was not started, and otherwise
        // the elapsed ticks.
        if (bench == null) {
            return 0L;
        }
        try {
            return bench.end(eventName);
        } catch (final IllegalStateException ise) {
            if (logLevel >= WARN) {
                warning(NLS.fmt(Messages.WARN_MEASUREMENT_STATE, eventName), ise);
            }
            return -1L;
        }
    }

    /**
     * Prints the measurements statistics since the last reset.
     *
     * @deprecated
     */
    @Deprecated
    public void printMeasurements() {
        if (bench == null) {
            return;
        }

        if (measurements)
        {
            // Goes through measure, so statistics reach framework access or, failing that, the
            // debug level.
            measure(bench.toString());
        }
    }

    /**
     * Resets the measurements statistics.
     * @deprecated
     */
    @Deprecated
    public final void resetMeasurements() {
        // Zeros every event's counters but keeps the event names.
        if (bench != null) {
            bench.reset();
        }

    }

    /**
     * Returns the cached service, or runs getService0 through securityUtil with GET_SERVICE, which
     * comes back via dispatchPrivileged. Returns null with no context or no registered service, so
     * each message retries the lookup until one is found. Checked exceptions are rethrown as
     * IllegalStateException, which msg swallows.
     */
    private LogService getService() throws IllegalArgumentException {
        if (bc == null) {
            return null;
        }
        if (log != null) {
            return log;
        }
        // getService0 is what stores the result in the field.
        try {
            return (LogService) securityUtil.doPrivileged(this, GET_SERVICE, null);
        } catch (final IllegalStateException ise) {
            throw ise;
        } catch (final Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Static, so the guard covers every instance: a thread already inside a lookup gets null from
     * any Log rather than re-entering.
     */
    private static final Map<Thread, Thread> MARKED_THREADS = Collections.synchronizedMap(new HashMap<>());

    /**
     * Type code passed to securityUtil.doPrivileged and matched in dispatchPrivileged.
     */
    private static final byte GET_SERVICE = 1;

    @SuppressWarnings("synthetic-access")
    synchronized LogService getService0() {
        // Marks the thread, takes the reference bc returns for LogService (the highest ranked one
        // under standard OSGi rules) and caches service and reference only if getService yields a
        // service; the finally unmarks the thread even when the framework throws. The lock keeps
        // two threads from each getting the service while close releases it only once.
        Thread current = Thread.currentThread();
        // guards against recursion when getting the log service logs itself
        if (MARKED_THREADS.containsKey(current)) {
            return null;
        }
        if (log != null) {
            return log;
        }
        try {
            MARKED_THREADS.put(current, current);
            ServiceReference reference = bc.getServiceReference(LogService.class.getName());
            if (reference == null) {
                return null;
            }
            LogService logService = (LogService) bc.getService(reference);
            if (logService != null) {
                log = logService;
                logRef = reference;
            }
            // Returns the field, which is still null when getService gave nothing.
            return log;
        } finally {
            MARKED_THREADS.remove(current);
        }
    }

    /**
     * Retrieve the OSGi log service and use it to create a LogEntry.
     */
    final void msg(int level, String msg, Throwable ex) {
        // The two outputs are decided separately: with log level INFO and print level 0, WARN
        // reaches the service only and DEBUG reaches neither; with the sentinel and log level 2,
        // ERR and WARN reach both. A failed lookup is dropped silently, while an
        // IllegalStateException from log() is reported through slf4j; console output happens
        // either way.
        if (isClosed) {
            return;
        }
        LogService log = null;
        if (level <= logLevel) {
            try {
                if (null != (log = getService())) {
                    try {
                        log.log(level, msg, ex);
                    } catch (IllegalStateException ise) {
                        LOGGER.error(BasicUtils.getStackTrace(ise));
                    }
                } // if
            } catch (IllegalStateException ise) {
            } // do nothing
        } // if
        // Same sentinel resolution as getPrintLevel, done inline.
        if (level <= (printLevel == MATCH_LOG_LEVEL ? logLevel : printLevel)) {
            CONSOLE.log(level, -1, bundleId, msg, ex);
        } // if
    }

    /**
     * Checks if security manager is installed.
     *
     * @return true if security manager is installed, false in the other case
     *
     * @deprecated
     */
    @Deprecated
    public final static boolean security() {
        return System.getSecurityManager() != null;
    }

    @Override
    public final Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3,
            Object arg4) {
        // Callback for securityUtil.doPrivileged; only GET_SERVICE is handled, other codes yield
        // null and the extra arguments are ignored.
        switch (type) {
        case GET_SERVICE:
            return getService0();
        default:
            return null;
        }
    }

    /**
     * Gets the property from the system properties if available.
     *
     * @param prop the name of the property
     * @param def if the property is not found this default value will be returned
     * @return the value of the property as int
     */
    private static int getIntProp(String prop, int def) {
        // Any Throwable, such as NumberFormatException for a value like "abc", is logged through
        // slf4j and the default returned.
        try {
            Properties sysprops = securityUtil.getProperties();
            String val = sysprops.getProperty(prop);
            if (val == null) {
                return def;
            } else {
                return Integer.parseInt(val);
            }
        } catch (Throwable nfe) {
            LOGGER.error(BasicUtils.getStackTrace(nfe));
        }
        return def;
    }

    /**
     * Gets the value for the system property that is true or not.
     *
     * @param prop the name of the property
     * @return <code>true</code> if the property value is "true" <code>false</code> in other case
     */
    private static boolean getBoolProp(String prop) {
        // No properties means false; only a case-insensitive "true" counts, so "1" or "yes" give
        // false.
        Properties sysprops = securityUtil.getProperties();
        String val = sysprops != null ? sysprops.getProperty(prop) : null;
        return val != null && val.equalsIgnoreCase("true");
    }

    /**
     * Gets the implementation of a concrete logger which is used.
     *
     * @return the concrete logger
     */
    private static com.zalnoren.util.log.Logger initLogger() {
        // Any Throwable while choosing the asynchronous logger is ignored and the console logger
        // used instead. Debug output is switched on in the shared logger, since which entries
        // reach it is decided by msg's print-level check.
        com.zalnoren.util.log.Logger logger = null;
        try {
            if (getBoolProp("mbs.log.usedispatcher")) {
                logger = AsyncLogger.getInstance();
            }
        } catch (Throwable t) {
            // ignore all exceptions
        }
        if (logger == null) {
            logger = ConsoleLogger.getInstance();
        }
        logger.setDebugOn(true);
        return logger;
    }
}
