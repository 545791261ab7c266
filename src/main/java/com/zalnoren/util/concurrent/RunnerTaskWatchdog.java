/*
 * One-shot timer task that AsyncUtil arms for a running RunnerTask. If the timeout elapses before
 * taskFinished cancels it, it interrupts the task through its Future and asks AsyncUtil to rebuild
 * its executor.
 */
package com.zalnoren.util.concurrent;

import java.util.TimerTask;
import java.util.concurrent.Future;

/**
 * <p>
 * Timer task which reports when the timeout of a thread execution is hit.
 * In this case the execution of the thread gets cancelled.
 * And the managed resources are freed.
 * </p>
 */
class RunnerTaskWatchdog extends TimerTask {
    /**
     * The Future object representing the asynchronous computation.
     */
    private final Future<?> future;

    /**
     * The RunnerTask object which will get cancelled
     * if the Future computation times out.
     */
    private final RunnerTask task;

    /**
     * The AsyncUtil object which set the watchdog
     * and will be notified if the hang needs to be handled.
     */
    private final AsyncUtil cmAsyncUtil;

    /**
     * Creates a new TimerTask which reports when the timeout of a thread execution is hit.
     *
     * @param cmAsyncUtil the AsyncUtil which will reset itself
     * @param future the Future object representing the asynchronous computation
     * @param task the RunnerTask object causing the hang of the computation
     */
    RunnerTaskWatchdog(AsyncUtil cmAsyncUtil, Future<?> future, RunnerTask task) {
        this.cmAsyncUtil = cmAsyncUtil;
        this.future = future;
        this.task = task;
    }

    /**
     * Timeout watchdog case.
     * Firstly, the underlying Future task gets cancelled if it has not finished the execution.
     * Then the AsyncUtil is notified of the hanged thread task and it executes its reset steps.
     */
    @Override
    public void run() {
        // A Future that is already done or cancelled means the task ended around the moment the
        // timer fired, so no reset is made.
        if (!future.isDone() && !future.isCancelled()) {
            // Interrupts the worker thread; a task that ignores interrupts keeps running on the
            // old executor's thread.
            future.cancel(true);
            // Called after the cancel, so the reset replaces the executor whose worker has just
            // been interrupted.
            cmAsyncUtil.taskHangedResetAll(task);
        }
    }
}
