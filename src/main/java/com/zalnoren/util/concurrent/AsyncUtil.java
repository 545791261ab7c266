/*
 * Runs submitted Runnables one after another on a single pooled worker thread, and restarts the
 * executor whenever one runs longer than the timeout. executeAsyncTask wraps each Runnable in a
 * RunnerTask and submits it. The wrapper calls taskStarted and taskFinished around the work, and
 * together with addFuture these move the task between nonStartedTasks, startedTasksNotActive and
 * activeWatchdogs. A RunnerTaskWatchdog scheduled on the timer fires after the timeout, cancels
 * the Future and calls taskHangedResetAll, which swaps in a new executor and resubmits the pending
 * tasks. open must be called before tasks are accepted, and the executor, timer and maps are
 * accessed under executorLock.
 */
package com.zalnoren.util.concurrent;

import com.zalnoren.util.misc.BasicUtils;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility providing the possibility to execute tasks asynchronously in a single separate thread.
 * The thread is created on demand when a task has to be executed.
 * If the task execution takes more time than the specified timeout,
 * the steps taken are: cancelling the task's execution,
 * calling the handler's {@link HangedTaskHandler#hanged(Runnable)} if a handler is set,
 * shutting down the current executor and creating a new one
 * to which all pending tasks are resubmitted.
 * </p>
 */
public class AsyncUtil {
    /**
     * Timer for executing the task watchdogs.
     */
    private Timer timer;

    /**
     * ExecutorService created when the util is opened.
     * When no tasks come for keepAliveTime milliseconds
     * the used thread will be discarded.
     * But if next task comes the thread will be created again and there is no need of new ExecutorService.
     */
    private ExecutorService executor;

    /**
     * Flag for synchronizing the opening and closing of the ASync Util.
     */
    private boolean isOpen = false;

    /**
     * Flag whether the current configuration is supported - UNKNOWN = -1, NO = 0, YES = 1, initial state is -1.
     */
    private int isSupportedFlag = -1;

    /**
     * Map of the {@link RunnerTaskWatchdog}
     * under their RunnerTask variables for the tasks taken by the thread.
     * This is needed in order to be able to cancel the watchdogs
     * when their tasks finish.
     */
    private final Map<RunnerTask, TimerTask> activeWatchdogs = new LinkedHashMap<>();

    /**
     * Map of the {@link Future}
     * under their RunnerTask variables for the tasks not taken by the thread.
     * This is needed in order to know which tasks should be resubmitted on timeout.
     */
    private final Map<RunnerTask, Future<?>> nonStartedTasks = new LinkedHashMap<>();

    /**
     * Map of the Runnable tasks whose execution has started
     * before their Future was registered.
     */
    private final Map<RunnerTask, Boolean> startedTasksNotActive = new LinkedHashMap<>();

    /**
     * Lock used to access the executor and the activeWatchdogs and keep them synchronized.
     */
    private final Lock executorLock = new ReentrantLock();

    /**
     * The timeout in milliseconds.
     */
    private final long timeout;

    /**
     * Keep alive time of the used thread when no tasks are processing at the moment.
     */
    private final long keepAliveTime;

    /**
     * Gets called when timeout is hit and reports the task which is hanged.
     */
    private final HangedTaskHandler hangedTaskHandler;

    /**
     * Shared by every executor created in open and taskHangedResetAll, so a name, delegate or
     * access context set later applies to each thread made after the change, including threads
     * made after a reset.
     */
    private final TFactory tFactory;

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncUtil.class.getName());

    /**
     * Constructor for timeout and without thread and keepAliveTime.
     *
     * @param timeout how many milliseconds to wait before an asynchronous task to be considered as hanged
     * @throws IllegalArgumentException if {@code timeout <= 0}
     */
    public AsyncUtil(long timeout) {
        // With a keepAliveTime of 0, the worker thread of the executor made in open ends as soon
        // as it finds the queue empty. The null handler means hangs are not reported, and the null
        // factory selects the named default thread.
        this(timeout, 0, null, null);
    }

    /**
     * Constructor for the timeout and keepAliveTime parameters.
     *
     * @param timeout how many milliseconds to wait before an asynchronous task to be considered as hanged
     * @param keepAliveTime time in milliseconds to wait before the thread to be discarded
     *                      if there are no tasks coming to be executed
     * @throws IllegalArgumentException if {@code timeout <= 0} or {@code keepAliveTime < 0}
     */
    public AsyncUtil(long timeout, long keepAliveTime) {
        this(timeout, keepAliveTime, null, null);
    }

    /**
     * Constructor for the timeout, keepAliveTime and hangedTaskHandler parameters.
     *
     * @param timeout how many milliseconds to wait before an asynchronous task to be considered as hanged
     * @param keepAliveTime time in milliseconds to wait before the thread to be discarded
     *                      if there are no tasks coming to be executed
     * @param hangedTaskHandler handler notified about the runnable tasks which execute too long
     * @throws IllegalArgumentException if {@code timeout <= 0} or {@code keepAliveTime < 0}
     */
    public AsyncUtil(long timeout, long keepAliveTime, HangedTaskHandler hangedTaskHandler) {
        this(timeout, keepAliveTime, hangedTaskHandler, null);
    }

    /**
     * Fully parametrized constructor.
     *
     * @param timeout how many milliseconds to wait before an asynchronous task to be considered as hanged
     * @param keepAliveTime time in milliseconds to wait before the thread to be discarded
     *                      if there are no tasks coming to be executed
     * @param hangedTaskHandler handler notified about the runnable tasks which execute too long
     * @param threadFactory thread provider for asynchronous tasks executions
     * @throws IllegalArgumentException if {@code timeout <= 0} or {@code keepAliveTime < 0}
     */
    public AsyncUtil(long timeout, long keepAliveTime, HangedTaskHandler hangedTaskHandler, ThreadFactory threadFactory) {
        // timeout is the delay given to Timer.schedule for each watchdog, so 1 ms is the smallest
        // value accepted; keepAliveTime may be 0.
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout must be a positive number");
        } else if (keepAliveTime < 0) {
            throw new IllegalArgumentException("Keep alive time must not be a negative number");
        }
        this.timeout = timeout;
        this.hangedTaskHandler = hangedTaskHandler;
        this.keepAliveTime = keepAliveTime;
        // With a caller's factory, TFactory delegates to it and its name stays null until
        // setThreadName is called; otherwise threads are created under the default name.
        this.tFactory = (threadFactory != null) ? new TFactory(threadFactory) : new TFactory("Async Util Thread");
        // Threads are later created under this constructing caller's AccessControlContext, rather
        // than that of whichever thread makes the executor start a worker;
        // setThreadAccessControlContext can replace it.
        tFactory.setAccessControlContext(AccessController.getContext());
    }

    /**
     * Opens this util.
     * Tasks can be accepted for execution only after open is called and before the util is closed.
     * A new Timer and a new ExecutorService are created.
     * <p>
     * If the ASync Util is already opened the call is simply ignored.
     * </p>
     */
    public void open() {
        // open and close both hold executorLock, so they cannot interleave with each other or with
        // task submission.
        executorLock.lock();
        try {
            // A second open keeps the existing timer and executor.
            if (isOpen) {
                return ;
            }
            // A fresh Timer is needed on each open because close cancels the previous one, and a
            // cancelled Timer cannot schedule again.
            timer = new Timer();
            // Core size 0 with maximum 1 and an unbounded queue means each task is queued and the
            // pool starts one worker when none exists. Tasks therefore run one at a time in
            // submission order, and the idle worker ends after keepAliveTime.
            executor = new ThreadPoolExecutor(
                0, 1, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), tFactory);
            isOpen = true;
        } finally {
            executorLock.unlock();
        }
    }

    /**
     * Checks whether the ASync Util is opened.
     *
     * @return {@code true} if the ASync Util was opened
     *         or {@code false} otherwise
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Sets the thread's AccessControlContext to be used in further thread creations.
     * <p>
     * When the parameter is null the thread takes the calling thread's AccessControlContext,
     * as its own.
     * </p>
     *
     * @param context The AccessControlContext to be used when the thread is created.
     */
    public void setThreadAccessControlContext(AccessControlContext context) {
        // A null argument means the context of the thread calling this method.
        if (context == null) {
            context = AccessController.getContext();
        }
        if (tFactory != null) {
            // Only threads created after this call use the new context; a worker that is already
            // alive keeps running as before.
            tFactory.setAccessControlContext(context);
        }
    }

    /**
     * Sets the thread's name to be used in further thread creations.
     * If not set a default one is set.
     *
     * @param threadName The thread name to be used
     */
    public void setThreadName(String threadName) {
        // The name is used only while no delegate factory is set, because TFactory falls back to
        // it solely in that case.
        tFactory.setName(threadName);
    }

    /**
     * Sets the thread factory to be used in further thread creations.
     * If not set a default one is used.
     *
     * @param threadFactory The factory to be used for thread creations.
     */
    public void setThreadFactory(ThreadFactory threadFactory) {
        // Passing null removes the delegate, so later threads are created by name through
        // ThreadUtils.
        tFactory.setDelegate(threadFactory);
    }

    /**
     * Checks whether this util is supported on this configuration.
     *
     * @return {@code true} if it is supported or {@code false} otherwise.
     */
    public synchronized boolean isSupported() {
        // Returns the cached result of an earlier call, where 1 means supported and 0 means not,
        // so the class checks below run only on the first call.
        if (isSupportedFlag >= 0) {
            return isSupportedFlag == 1;
        }
        // The loader is fetched inside doPrivileged because Class.getClassLoader can require a
        // permission under a security manager.
        ClassLoader loader = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
            public ClassLoader run() {
                return AsyncUtil.class.getClassLoader();
            }
        });
        try {
            // If any class fails to load, the Throwable catch logs it and caches 0. A null loader,
            // as for a bootstrap-loaded class, would throw NullPointerException here and end up
            // the same way.
            loader.loadClass("java.util.concurrent.ExecutorService");
            loader.loadClass("java.util.concurrent.Future");
            loader.loadClass("java.util.concurrent.LinkedBlockingQueue");
            loader.loadClass("java.util.concurrent.ThreadFactory");
            loader.loadClass("java.util.concurrent.ThreadPoolExecutor");
            loader.loadClass("java.util.concurrent.TimeUnit");
            loader.loadClass("java.util.concurrent.locks.Lock");
            loader.loadClass("java.util.concurrent.locks.ReentrantLock");
            // Set only after all eight classes have loaded.
            isSupportedFlag = 1;
        } catch (Throwable t) {
            LOGGER.error(BasicUtils.getStackTrace(t));
            isSupportedFlag = 0;
        }
        return isSupportedFlag == 1;
    }

    /**
     * Executes the task asynchronously in the ThreadFactory-created thread when it is available.
     *
     * @param task The task to be executed.
     * @return {@code true} if the task was successfully scheduled and
     *         {@code false} when the executor rejected the task.
     * @throws IllegalArgumentException when the task is {@code null}.
     * @throws IllegalStateException when the util is not open.
     */
    public boolean executeAsyncTask(Runnable task) {
        // Checked before locking, so a null task never touches executor state.
        if (task == null) {
            throw new IllegalArgumentException("Task is null!");
        }
        executorLock.lock();
        try {
            if (!isOpen) {
                // Thrown while holding the lock; the finally block below releases it.
                throw new IllegalStateException("Async util is not open/closed");
            }
            // A new wrapper is made per call, and RunnerTask keeps Object identity equality, so
            // submitting the same Runnable twice yields two separate entries in the tracking maps.
            RunnerTask wrapper = new RunnerTask(this, task);
            try {
                Future<?> f = executor.submit(wrapper);
                // This runs while executorLock is still held, so a worker's taskStarted for this
                // wrapper waits for the lock and then finds the Future that addFuture records
                // here.
                addFuture(wrapper, f);
            } catch (RejectedExecutionException re) {
                // A rejection is logged and reported as false, and the wrapper is not tracked.
                LOGGER.error(BasicUtils.getStackTrace(re));
                return false;
            }
        } finally {
            executorLock.unlock();
        }
        return true;
    }

    /**
     * Closes this util. No more tasks will be accepted
     * and no tasks will be cancelled when timeout is reached.
     * Timer is cancelled and interrupt is called
     * to the thread to stop executing the task - if any.
     */
    public void close() {
        executorLock.lock();
        try {
            if (!isOpen) {
                return ;
            }
            // Cleared first, so taskStarted, addFuture and taskHangedResetAll calls that get the
            // lock afterwards return without touching the timer or executor.
            isOpen = false;
            // Cancelling the Timer discards every scheduled watchdog. A watchdog already running
            // still reaches taskHangedResetAll, which returns because isOpen is false.
            timer.cancel();
            AccessController.doPrivileged(
                new PrivilegedAction<Object>() {
                    public Object run() {
                        // shutdownNow interrupts the running task's thread and drops tasks still
                        // queued. It runs privileged because it can check thread-modify permission
                        // under a security manager.
                        executor.shutdownNow();
                        return null; // nothing to return
                    }
                }
            );
        } finally {
            executorLock.unlock();
        }
    }

    /**
     * Adds the passed Future and RunnerTask association to the appropriate Map
     * as nonStarted task, if its RunnerTask execution has not started yet,
     * or as active watchdog, if the task has already started execution.
     *
     * @param r RunnerTask
     * @param f Future
     */
    private void addFuture(RunnerTask r, Future<?> f) {
        // executorLock is reentrant, so taskHangedResetAll can call this while already holding it.
        executorLock.lock();
        try {
            if (r.isFinished()) {
                // There is no need to proceed if the task is already finished.
                return ;
            }
            if (!isOpen) {
                return ;
            }
            // A non-null removal means taskStarted already ran for this task without finding a
            // Future, so the watchdog is armed now; its timeout counts from this moment, not from
            // the real start.
            if (startedTasksNotActive.remove(r) != null) {
                RunnerTaskWatchdog watchdog = new RunnerTaskWatchdog(this, f, r);
                activeWatchdogs.put(r, watchdog);
                timer.schedule(watchdog, timeout);
            } else {
                // Otherwise the task is still queued: taskStarted will later find this Future
                // here, and a reset can resubmit the task.
                nonStartedTasks.put(r, f);
            }
        } finally {
            executorLock.unlock();
        }
    }

    /**
     * Tells the Async Util that a RunnerTask has started,
     * deleting its Future Task from the nonStarted map and putting
     * it in the activeWatchdogs map as a {@link RunnerTaskWatchdog},
     * so its execution time will be checked by the Timer.
     * If its Future is not registered yet, the task is remembered as started.
     *
     * @param r RunnerTask
     */
    void taskStarted(RunnerTask r) {
        executorLock.lock();
        try {
            // When the util is closed, the task still runs but gets no watchdog.
            if (!isOpen) {
                return ;
            }
            Future<?> f = nonStartedTasks.remove(r);
            if (f == null) {
                // No Future is recorded yet, so addFuture arms the watchdog once the Future
                // arrives.
                startedTasksNotActive.put(r, Boolean.TRUE);
            } else {
                RunnerTaskWatchdog watchdog = new RunnerTaskWatchdog(this, f, r);
                activeWatchdogs.put(r, watchdog);
                // This is a one-shot delay: with timeout 2000, the watchdog fires 2000 ms after
                // this call unless taskFinished cancels it first.
                timer.schedule(watchdog, timeout);
            }
        } finally {
            executorLock.unlock();
        }
    }

    /**
     * Tells the Async Util that a RunnerTask has finished,
     * deleting and cancelling its active watchdog, if one.
     *
     * @param r Runner Task
     */
    void taskFinished(RunnerTask r) {
        executorLock.lock();
        try {
            // Done even when the util is closed, so a later addFuture for this task skips
            // registering it.
            r.markAsFinished();
            TimerTask task = activeWatchdogs.remove(r);
            if (task != null) {
                // Cancelling keeps the pending watchdog from firing for a task that ended in time.
                task.cancel();
            }
        } finally {
            executorLock.unlock();
        }
    }

    /**
     * Called when a task has hanged: notifies the handler, if set,
     * shuts down the current executor, creates a new one
     * and resubmits to it all pending tasks except the hanged one.
     *
     * @param hanged The hanged task.
     */
    void taskHangedResetAll(RunnerTask hanged) {
        executorLock.lock();
        try {
            // When the util is closed, nothing happens.
            if (!isOpen) {
                return ;
            } else if (hangedTaskHandler != null) {
                // The handler gets the caller's original Runnable, not the wrapper, and runs while
                // executorLock is held.
                hangedTaskHandler.hanged(hanged.getTask());
            }
            AccessController.doPrivileged(
                new PrivilegedAction<Object>() {
                    public Object run() {
                        // shutdown stops the old executor from accepting tasks; the calling
                        // watchdog has already cancelled the hung task's Future.
                        executor.shutdown();
                        return null; // nothing to return
                    }
                }
            );
            // The old executor would still run the tasks queued in it; cancelling their Futures
            // leaves them to the resubmission below. A task its worker has already taken is run
            // by whichever executor reaches it first, as RunnerTask runs its task only once.
            for (Future<?> queued : nonStartedTasks.values()) {
                queued.cancel(false);
            }
            // Unlike in open, the core size is 1, so this executor keeps its worker thread after
            // idle periods instead of letting it time out.
            executor = new ThreadPoolExecutor(
                1, 1, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), tFactory);
            nonStartedTasks.remove(hanged);
            // This is a live view of the map, so the removal below shows in it. Its contents are
            // copied into current before the clear further down empties the map.
            Set<RunnerTask> startedTasksNotActiveKeys = startedTasksNotActive.keySet();
            startedTasksNotActive.remove(hanged);
            // Pending tasks come out in LinkedHashMap order: still-queued tasks first in
            // submission order, then tasks recorded as started without a Future.
            List<RunnerTask> current = new ArrayList<>(nonStartedTasks.keySet());
            current.addAll(startedTasksNotActiveKeys);
            // All tracking is dropped here and rebuilt by addFuture for each resubmitted task.
            activeWatchdogs.clear();
            nonStartedTasks.clear();
            startedTasksNotActive.clear();
            for (RunnerTask r : current) {
                // Each resubmission gets a new Future, which addFuture files under nonStartedTasks
                // unless the task has finished. For example, pending tasks A and B with hanged
                // task H give the new executor A then B, and H is not run again.
                addFuture(r, executor.submit(r));
            }
        } finally {
            executorLock.unlock();
        }
    }
}
