/*
 * Wraps one submitted Runnable so that each run reports to AsyncUtil through taskStarted before
 * the work and taskFinished after it. The volatile finished flag lets AsyncUtil skip registering a
 * task that has already ended. Since equals is not overridden, each wrapper is a distinct map key.
 */
package com.zalnoren.util.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Wraps a task and reports the start and the end of its execution to the AsyncUtil.
 * </p>
 */
class RunnerTask implements Runnable {
    /**
     * The AsyncUtil which will have knowledge of the current RunnerTask thread state.
     */
    private final AsyncUtil cmAsyncUtil;

    /**
     * The task to be executed.
     */
    private final Runnable task;

    /**
     * Flag that is set internally when this task has finished its execution.
     */
    private volatile boolean isFinished = false;

    /**
     * Set by the first run, so a task resubmitted after a hang reset runs only once.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean();

    /**
     * Creates a runner task.
     * <p>
     * The passed AsyncUtil is used for reporting back the activeState
     * of its thread, when it starts and stops the execution
     * of the <code>run()</code> method.
     * </p>
     */
    RunnerTask(AsyncUtil cmAsyncUtil, Runnable task) {
        this.cmAsyncUtil = cmAsyncUtil;
        this.task = task;
    }

    /**
     * When started the task reports to the AsyncUtil so it activates the Timeout Watchdog checks
     * and executes the assigned task.
     * When the execution is finished the task reports to the AsyncUtil so it deactivates the Timeout Watchdog checks.
     */
    public void run() {
        // The old executor's worker may have taken this task just before a reset resubmitted it;
        // whichever run comes second does nothing.
        if (isStarted.getAndSet(true)) {
            return ;
        }
        // Reported before the work starts, so the watchdog timeout covers the whole task.run call.
        cmAsyncUtil.taskStarted(this);
        try {
            task.run();
        } finally {
            // Placed in finally, so the watchdog is cancelled and the task is marked finished even
            // when task.run throws.
            cmAsyncUtil.taskFinished(this);
        }
    }

    /**
     * Checks whether this RunnerTask finished its execution already.
     *
     * @return {@code true} if it has already finished or {@code false} otherwise
     */
    boolean isFinished() {
        return isFinished;
    }

    /**
     * This method should be called when this RunnerTask finishes its execution.
     */
    void markAsFinished() {
        isFinished = true;
    }

    /**
     * Returns the Runnable task of this Runner Task
     *
     * @return The task.
     */
    Runnable getTask() {
        // Returns the unwrapped Runnable, which is what the hang handler receives.
        return task;
    }
}
