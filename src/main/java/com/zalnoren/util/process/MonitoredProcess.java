/*
 * Wraps a Process created through a registered MonitoredRuntimeService, or through Runtime.exec
 * when none is found, and runs a thread that keeps calling monitor() until the process exits or is
 * closed. The monitoring thread sets running, then checks exitValue() and waits up to monDelay
 * millis on threadMonitor; other methods notify threadMonitor to wake it early. When the loop
 * ends, run() calls destroy(-1), which closes the process streams, reports onClose and may run
 * System.gc(). Either use the full constructor, which starts everything, or the three-argument
 * constructor followed by exactly one init() call.
 */
package com.zalnoren.util.process;

import com.zalnoren.util.misc.BasicUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A process which is automatically monitored and whose closing is performed on a separate
 * thread.<br>
 * If a {@code MonitoredRuntimeService} is registered as a service then it will be used for creating
 * new processes.<br>
 * <b>Note:</b> {@link #monitor()} is called from the monitoring thread, at most once per
 * {@code monDelay} <i>millis</i> while the process is running, and this must be taken into account
 * when overriding it. The process's streams ({@code stdout, stderr, stdin}) should be read or
 * written only from within {@link #monitor()}.
 */
public class MonitoredProcess extends Process implements Runnable {

    /**
     * Set to true by run() when the monitoring thread starts and to false by destroy(int);
     * volatile because the monitoring thread and callers both read and write it.
     */
    private volatile boolean running;
    /** Main monitored process thread monitor */
    private final Object threadMonitor = new Object();

    private final boolean runGC;
    private final long monDelay;
    /**
     * Named after args[0]; it is created in each constructor but started either in the full
     * constructor or in init().
     */
    private Thread thread;
    /**
     * Assigned only after the process has been created, so a failed start leaves it null and
     * reports no onClose.
     */
    private volatile MonitoredProcessCallback callback;
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredProcess.class.getName());
    
    /**
     * Null until createProcess returns; the monitoring loop skips monitor() while it is null.
     * Subclasses read its streams directly.
     */
    protected volatile Process process;

    /**
     * Creates and starts a monitored process. The monitoring thread calls {@link #monitor()} and
     * finally {@link #destroy(int)}.
     *
     * @param args
     *            the arguments of the process
     * @param monDelay
     *            the time in <i>millis</i> between consecutive calls to {@link #monitor() }
     * @param runGC
     *            if {@code true} then after the monitored process finishes {@code System.gc()}
     * will be executed in order to clean up the memory
     * @param fCallback
     *            an optional callback to be called when the process gets dead or is forced to be
     * dead
     * @throws IOException
     */
    public MonitoredProcess(String[] args, long monDelay, boolean runGC, MonitoredProcessCallback fCallback) throws IOException {
    	// Null envp and dir give the child the current environment and working directory, as
    	// Runtime.exec does.
    	this(args, null, null, monDelay, runGC, fCallback);
    }

    public MonitoredProcess(String[] args, File dir, long monDelay, boolean runGC, MonitoredProcessCallback fCallback) throws IOException {
    	this(args, null, dir, monDelay, runGC, fCallback);
    }
    /**
     * @param args
     * @param envp
     * @param dir
     * @param monDelay
     * @param runGC
     * @param fCallback
     * @throws IOException
     * @deprecated use {@link #MonitoredProcess(java.lang.String[], long, boolean) }
     */
    @Deprecated
    public MonitoredProcess(String[] args, String[] envp, File dir, long monDelay, boolean runGC, MonitoredProcessCallback fCallback) throws IOException {
        this.monDelay = monDelay;
        this.runGC = runGC;
        //
        this.thread = new Thread(this, args[0]/*name*/);
        // The thread starts before the process exists; run() keeps waiting in monDelay steps until
        // process is set.
        this.thread.start();
        // sWait keeps waiting until the whole span has elapsed, so run()'s notify only restarts
        // the wait for the remaining time. It returns after about one second unless this thread is
        // interrupted.
        sWait(threadMonitor, 1000L); // wait some time hoping that the thread is started
        try {
            process = createProcess(args, envp, dir);
        } catch (IOException e) {
            // Stops the monitoring thread that was already started, waiting up to one second for
            // it, and then rethrows.
            destroy(1000); // kill the started process
            throw e;
        } catch (RuntimeException e) {
            destroy(1000); // kill the started process
            throw e;
        }
        this.callback = fCallback;
    }
    
    /**
     * Creates the thread without starting it, so init() must be called once afterwards; a second
     * Thread.start throws IllegalThreadStateException.
     */
    public MonitoredProcess(String[] args, long monDelay, boolean runGC) {
        this.monDelay = monDelay;
        this.runGC = runGC;
        //
        this.thread = new Thread(this, args[0]/*name*/);
    }
    /**
     * Completes the three-argument constructor with the same start, process creation and failure
     * handling as the full constructor.
     */
    public void init(String[] args, String[] envp, File dir, MonitoredProcessCallback fCallback) throws IOException {
        this.thread.start();
        sWait(threadMonitor, 1000L); // wait some time hoping that the thread is started
        try {
            process = createProcess(args, envp, dir);
        } catch (IOException e) {
            destroy(1000); // kill the started process
            throw e;
        } catch (RuntimeException e) {
            destroy(1000); // kill the started process
            throw e;
        }
        this.callback = fCallback;
    }

    /**
     * Returns an {@code InputStream} for reading from this process's {@code stderr}.
     *
     * @see Process#getErrorStream()
     */
    public InputStream getErrorStream() {
        // Delegates to the wrapped process, so this accessor and the following ones need the
        // process to have been created.
        return process.getErrorStream();
    }

    /**
     * Returns an {@code InputStream} for reading from this process's {@code stdout}.
     *
     * @see Process#getInputStream()
     */
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    /**
     * Returns an {@code OutputStream} to this process's {@code stdin}.
     *
     * @see Process#getOutputStream()
     */
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    /**
     * Returns the value status of this process if it has exited already.
     *
     * @see Process#exitValue()
     */
    final public int exitValue() {
        return process.exitValue();
    }

    /** Makes a normal destroying of the process. */
    final public void destroy() {
        process.destroy();
    }

    /**
     * Waits for process to quit. This returns when the process quits normally.
     *
     * @see Process#waitFor()
     */
    final public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    /**
     * Closes the process and its IO streams if it is still running.<br>
     * If {@code destroyWaitTime} > <i>0</i> waits for the internal thread to die and for the
     * process to exit.<br>
     * If the process hasn't exited afterwards, the callback's {@code onCloseHang} is invoked.
     *
     * @param destroyWaitTime time in <i>millis</i> to wait for the internal thread to die, and
     * then for the process to exit
     * @return Integer.MIN_VALUE if the process exit value is not known or the process exit value
     * otherwise.
     */
    final public int destroy(int destroyWaitTime) {
        // Takes and clears running under the lock, so only one call closes the process and
        // onCloseHang is reported only by the call that closed a running process. The join in
        // closeAndDrainIO runs outside the lock, since the ending monitoring thread calls
        // destroy(-1) itself.
        final boolean onClosing0;
        synchronized (this) {
            onClosing0 = running;
            running = false;
        }
        if (onClosing0) {
            closeAndDrainIO(destroyWaitTime);
        }
        // Stays Integer.MIN_VALUE when there is no process or the process has not exited yet.
        int ret = Integer.MIN_VALUE;
        try {
            if (process != null) {
                ret = process.exitValue();
            }
        } catch (IllegalThreadStateException t) {
            /*
             * The process hasn't exited yet.
             */
            if (onClosing0) {
                LOGGER.debug(BasicUtils.getStackTrace(t));
                try {
                    MonitoredProcessCallback l = callback;
                    if (l != null) {
                        l.onCloseHang(this);
                    }
                } catch (Throwable discarded) { /*ignored*/ }
            }
        }

        // When called from run()'s finally block, this interrupts the monitoring thread itself,
        // which is ending anyway.
        if (thread.isAlive()) {
            thread.interrupt();
        }
        if (runGC) {
            System.gc();
        }
        return ret;
    }

    /**
     * @param destroyTimeout
     */
    private void closeAndDrainIO(int destroyTimeout) {
        // destroy has already cleared running, so the monitoring loop stops at its next check.
        try {
            // If the thread has already finished, nothing is closed or joined here; onClose is
            // still reported.
            if (thread.isAlive()) {
                if (process != null) {
                    closeProcessSafe(process);
                }
                // Wakes the monitoring thread out of its monDelay wait so it sees running == false
                // at once.
                synchronized (threadMonitor) {
                    threadMonitor.notifyAll();
                }
                // run() passes -1, which skips the join; a thread joining itself would block for
                // the whole timeout. The destroyed process exits on its own time, so it is waited
                // for too before destroy reads its exit value.
                if (destroyTimeout > 0) {
                    try {
                        thread.join(destroyTimeout);
                        if (process != null) {
                            process.waitFor(destroyTimeout, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException discarded) {
                        /* ignored */
                    }
                }
            }
        } finally {
            // onClose is fired in finally so it is reported even if closing or joining throws;
            // exceptions from the callback are swallowed.
            try {
                MonitoredProcessCallback l = callback;
                if (l != null) {
                    l.onClose(this);
                }
            } catch (Throwable discarded) {
                /* ignored */
            }
        }
    }

    /**
     * @param process
     */
    private static void closeProcessSafe(Process process) {
        // Destroys the process first, then closes each stream in its own try, so a failure on one
        // stream still lets the others close.
        process.destroy();
        try {
            process.getInputStream().close();
        } catch (Throwable e) {/*ignored*/}
        try {
            process.getOutputStream().close();
        } catch (Throwable e) {/*ignored*/}
        try {
            process.getErrorStream().close();
        } catch (Throwable e) {/*ignored*/}
    }

    /**
     * Waits for the process to exit. The waiting is performed so that the
     * wait time does not exceed {@code time}. Thus, a {@code 0} wait time means "block until
     * normal quitting". This method just calls {@link #waitFor(long, long, long)} with appropriate
     * arguments.
     *
     * @param time number of <i>millis</i> to wait for
     * @return the process exit status if it may be extracted &amp; {@code Integer.MIN_VALUE} when not.
     *
     * @throws InterruptedException
     *             when the waiting process is interrupted
     */
    final public int waitFor(long time) throws InterruptedException {
        // Splits the span into five periods: time 5000 gives period 1000 and six checks. A time
        // from 1 to 4 gives period 0, which becomes 100, so the process is checked once without
        // sleeping. Time 0 blocks in Process.waitFor().
        return waitFor(time, time / 5, 1000L);
    }

    /**
     * Waits for the process to exit. If the process quits the method returns. The waiting is
     * performed so that the wait time does not exceed {@code time}. The process is checked once
     * per {@code period}. When a {@code 0} wait time is passed then the method
     * just calls {@link Process#waitFor() }
     *
     * @param time the total span of waiting
     * @param period the time to wait between two checks
     * @param joinTime the additional time to wait for the monitoring thread to die
     * @return the process exit status if it may be extracted &amp; {@code Integer.MIN_VALUE} when not.
     *
     * @throws InterruptedException
     *             when the waiting process is interrupted
     */
    final public int waitFor(long time, long period, long joinTime) throws InterruptedException {
        int ret = Integer.MIN_VALUE;
        if (time > 0) {
            // A non-positive period falls back to 100 millis, and the number of sleeps is time
            // divided by period, with a check before each and one after the last: time 250 with
            // period 100 gives three checks and about 200 millis of sleep.
            final long _period = period <= 0 ? 100 : period;
            final long count = time / _period;
            for (int cnt = 0; cnt <= count; ++cnt) {
                try {
                    ret = process.exitValue();
                    break;
                } catch (IllegalThreadStateException ignoreRunningState) {
                    if (cnt < count) {
                        Thread.sleep(_period);
                    }
                }
            }
        } else {
            ret = process.waitFor();
        }
        // Wakes the monitoring thread so it notices the exit without waiting out monDelay, then
        // gives it up to joinTime for its final monitor() and destroy.
        synchronized (threadMonitor) {
            threadMonitor.notifyAll();
        }
        if (thread.isAlive()) {
            thread.join(joinTime);
        }
        return ret;
    }

    /**
     * Returns {@code true} if the process is running or {@code false} when not.
     */
    final public boolean isRunning() {
        return running;
    }

    /**
     * The process' main implementation.
     */
    final public void run() {
        // Set here rather than in the constructor, so isRunning() turns true only once the thread
        // is running; the notify wakes a waiting sWait.
        running = true;
        synchronized (threadMonitor) {
            threadMonitor.notifyAll();
        }

        try {
            while (running) {
                if (process != null) {
                    // monitor() runs once before the exit check and once more after the process is
                    // found dead, so output written just before exit is still read.
                    monitor();
                    try {
                        /* is this process dead */
                        process.exitValue();
                        monitor();
                        break;
                    } catch (IllegalThreadStateException notExited) {
                        /* the process isn't dead */
                    }
                }
                synchronized (threadMonitor) {
                    /* if monitor is awakened just proceed with the read and close...*/
                    threadMonitor.wait(monDelay);
                }
            }
        } catch (Throwable t) {
            // Any failure, including an exception from monitor() or an interrupt during the wait,
            // ends the loop and is logged.
            LOGGER.error(BasicUtils.getStackTrace(t));
        } finally {
            // With -1 there is no join, since this is the monitoring thread; destroy still reports
            // onClose, and onCloseHang if the loop ended by an exception while the process was
            // alive.
            destroy(-1);
        }
    }
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        synchronized (sb) {
            String name = getClass().getName();
            // Keeps only the simple class name: com.zalnoren.util.process.MonitoredProcess becomes
            // MonitoredProcess.
            sb.append(name.substring(name.lastIndexOf('.') + 1)).
                    append("[name=").
                    append(thread.getName()).
                    append(", running=").
                    append(running);
            // The exit code is appended only once monitoring has stopped and the process has exited.
            if (!running && process != null && !process.isAlive()) {
                sb.append(", exit_code=").append(exitValue());
            }
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * This method is called from {@link #run()}, so it doesn't have its own thread. It should be
     * used to read the process output streams available. If this method takes too long to execute
     * it might delay the frequency of other calls to this same method.
     */
    protected void monitor() throws Exception {
        // callback to be overridden
    }

    /** Always use this method for creating processes from this and its descendants. */
    private Process createProcess(String[] args, String[] envp, File dir) throws IOException {
        // The service is looked up through PrivilegedRunner with SECURITY as the dispatcher; any
        // exception is logged and treated as if no service were registered.
        MonitoredRuntimeService runtime;
        try {
            runtime = (MonitoredRuntimeService) PrivilegedRunner.doPrivileged(
                    null,
                    SECURITY,
                    0,
                    null);
        } catch (Exception securityException) {
            LOGGER.error(BasicUtils.getStackTrace(securityException));
            runtime = null;
        }
        // Without a service, the process comes from Runtime.exec with the same arguments.
        return runtime != null
                ? runtime.exec(args, envp, dir)
                : Runtime.getRuntime().exec(args, envp, dir);
    }
    /**
     * Dispatcher handed to PrivilegedRunner; it ignores its action and arguments.
     */
    private static final PrivilegedDispatcher SECURITY = new PrivilegedActions();

    static class PrivilegedActions implements PrivilegedDispatcher {

        public Object dispatchPrivileged(int action, Object arg1, Object arg2, Object arg3, Object arg4) {
            // Uses the context of the bundle that loaded MonitoredProcess; a null context or an
            // unregistered service yields null, which selects the Runtime fallback. The use is
            // given back at once, as the service is called only for the one exec that follows.
            BundleContext bc = FrameworkUtil.getBundle(MonitoredProcess.class).getBundleContext();
            if (bc != null) {
                ServiceReference sr = bc.getServiceReference(MonitoredRuntimeService.class.getName());
                if (sr != null) {
                    Object service = bc.getService(sr);
                    bc.ungetService(sr);
                    return service;
                }
            }
            return null;
        }
    }

    /**
     * Waits on {@code sync} until {@code time} <i>millis</i> have elapsed.
     *
     * @return {@code false} if the waiting thread was interrupted, {@code true} otherwise
     */
    static final boolean sWait(Object sync, long time) {
        long begin;
        // Subtracts each measured wait from time, so a notify or spurious wakeup does not end the
        // wait early: with time 1000 and a wake after 300, it waits again for 700. Only an
        // interrupt returns early.
        while (time > 0) {
            begin = System.currentTimeMillis();
            synchronized (sync) {
                try {
                    sync.wait(time);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            time -= System.currentTimeMillis() - begin;
        }
        return true;
    }
}
