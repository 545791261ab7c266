/*
 * Declares the OSGi service through which callers obtain new ThreadPoolManager instances, each
 * sized by numberOfThreads and optionally made of daemon threads. The two-argument method leaves
 * out the noDelay choice; its contract keeps a fixed pool with no extra threads. The
 * three-argument method can enable no-delay handling, which lets noDelay or high-priority
 * Runnables get extra threads when every pooled thread is busy. The interface holds no state, so
 * any order of calls is allowed.
 */
package com.zalnoren.util.threadpool;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ProviderType marks this as implemented by the providing bundle, so under OSGi semantic
 * versioning adding a method here is a minor change for consumers.
 */
@ProviderType
public interface ThreadPoolFactory {
  /**
   * Creates and returns new ThreadPoolManager. The size of pool is defined by numberOfThreads.
   * In case of <code>noDelay</code> is true the non delayed execution of some of the Runnables
   * in the thread pool is provided. Using this option all Runnables with type
   * <code>noDelay</code> or priority grater or equal to Thread.NORM_PRIORITY will force
   * creation of special threads for their execution. These Runnables will be executed immediately
   * and their total number will be unlimited. Once the Runnable is complete the thread is free.
   *
   * @param numberOfThreads the size of the pool.
   * @param daemon If set to true the threads, managed by the returned ThreadPoolManager, change
   *  their mode to daemon. default - no.
   * @param noDelay If set to true - no-delay executions are processed immediately, when at the
   * moment there are no free threads in the pool. Note, that setting this parameter to true could
   * lead to extra threads creation when infinite loops are possible on execution of the Runnables
   * with these priorities.
   * @return the new ThreadPoolManager service instance
   */
  public ThreadPoolManager getThreadPool(int numberOfThreads, boolean daemon, boolean noDelay);

  /**
   * Creates and returns new ThreadPoolManager. The size of pool is defined by numberOfThreads.
   * In case of <code>noDelay</code> is true the non delayed execution of some of the Runnables
   * in the thread pool is provided. Using this option all Runnables with type
   * <code>noDelay</code> or priority grater or equal to Thread.NORM_PRIORITY will force
   * creation of special threads for their execution. These Runnables will be executed immediately
   * and their total number will be unlimited. Once the Runnable is complete the thread is free.
   *
   * @param numberOfThreads the size of the pool.
   * @param daemon If set to true the threads, managed by the returned ThreadPoolManager, change their
   *  mode to daemon. default - no.
   * @return the new ThreadPoolManager service instance
   */
  public ThreadPoolManager getThreadPool(int numberOfThreads, boolean daemon);

}
