package com.zalnoren.util.timer;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A timer listener, which callback Timer component notifies automatically at periodical intervals
 * of time chosen for expiration. It is also informed for the time when Timer component removes
 * it from its internal performance. <br>
 * The Timer calls back the listeners from a single separate Thread. Any waiting operation
 * over the specific TimerListener instance will cause unexpected behaviour.
 *
 * @see Timer#addNotifyListener(TimerListener, int, int, long, int)
 */
@ConsumerType
public interface TimerListener {

  /**
   * The method is called by the Timer to notify the TimerListener for the required period of time
   * passed. This allows the user to set a recurring timer event, which could be used to solve some
   * very specific tasks. e.g. scheduling of some service client request emitting.
   */
  public void timer(int id);
}
