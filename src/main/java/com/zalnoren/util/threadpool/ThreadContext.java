package com.zalnoren.util.threadpool;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface provides additional interface methods for <code>Runnable</code> interface.
 * @see Runnable
 */
@ProviderType
public interface ThreadContext {

  /**
   * Returns the target <code>Runnable</code> object that have to be executed.
   * @return The target <code>Runnable</code> object that have to be executed.
   */
  public Runnable getRunnable();

}
