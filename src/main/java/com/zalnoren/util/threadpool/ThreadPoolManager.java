package com.zalnoren.util.threadpool;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface provides the mechanism for simplified Thread manipulation through the
 * ThreadPoolManager. The basic idea is to reduce the overhead caused by the constant creation
 * and destruction of the threads in a concurrent application. This is achieved by
 * executing the Runnable objects in a common pool of threads with fixed number of running threads
 * and specified priority. All threads in the pool are always alive and when execution
 * requests are received - are reused during the execution of the submitted Runnables.
 * <p>
 * The ThreadPoolFactory service provided by the ThreadPool bundle could be used to create
 * ThreadPoolManager objects. Execution could be initiated on two ways - Runnables with non
 * specified or specified priority. In the second case threads with priorities from the
 * Thread class are used to execute the Runnables.
 * <p>
 *
 * @see ThreadPoolFactory
 */
@ProviderType
public interface ThreadPoolManager {

  /**
   * Service the request for execution of the specified Runnable. If there is no free
   * thread - the method blocks till such is available.
   *
   * @param runnable the object that have to be executed
   * @param executionName the name for the execution - it will become a part of the thread name
   */
  public void execute(Runnable runnable, String executionName);

  /**
   * Service the request for execution of the specified Runnable with specified priority. If
   * there is no free thread - the method blocks till such is available.
   *
   * @param runnable the object that have to be executed
   * @param priority thread priority according to the priorities defined in the
   *        {@link java.lang.Thread} class.
   * @param executionName the name for the execution - it will become a part of the thread name
   */
  public void execute(Runnable runnable, int priority, String executionName);

  /**
   * Service the request for asynchronous execution of the specified Runnable with specified
   * priority. The duration for which execution will be waiting for thread also could be specified.
   * In case of no priority available thread or no thread execution in specified period of time the
   * method returns with <b>false</b>. Otherwise when the Runnable execution was initiated
   * this method returns with <b>true</b>
   *
   * @param task the object that have to be executed
   * @param durationMs time in milliseconds. During this time the execution is waiting for a free
   * thread.
   * @param executionName the name for the execution - it will become a part of the thread name
   *
   * @return Return true is Runnable was executed.
   */
  public boolean executeNoDelay(Runnable task, int durationMs, String executionName);

  /**
   * Service the request for asynchronous execution of the specified Runnable with specified
   * priority. In case of no priority available thread the method returns with <b>false</b>.
   * Otherwise when the Runnable execution was initiated this method returns with <b>true</b>
   *
   * @param task the object that have to be executed
   * @param executionName the name for the execution
   *
   * @return Return true is Runnable was executed.
   */
  public boolean executeIfFree(Runnable task, int priority, String executionName);

  /**
   * Service the request to reset (interrupt) the free thread from current pool.
   * If all of the threads are busy this method does nothing.
   */
  public void reset();
}
