package com.zalnoren.util.timer;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface provides methods for Timer functionality. Only one Timer is provided as
 * an OSGi service.
 *
 * The client applications should express their interest in the period of passing of some
 * number of virtual ticks after which a specified TimerListener object will be notified.
 * The clients have to implement the TimerListener and submit their objects to be
 * notified as regarded by the specified virtual ticks periods.
 *
 * The service provider is performing a minimal task setting a timer tick generator in sleep
 * state for period of one virtual tick and performing TimerListener Objects notifications.
 * The timer virtual tick duration is calculated as number_of_milliseconds/speed.
 *
 * Important to know is that the TimerListener objects notifications are created in usual
 * synchronous way. This demands implementors to release their notification methods as soon
 * as possible and return. The implementors should take care for heavy jobs processing an e.g.
 * notify a thread that executes them.
 *
 * Additionally it is provided also a millisecond precise timer. The timer services should be
 * regarded too intensive for some tasks. If longer waiting periods are expected one could use
 * a {@link com.zalnoren.util.threadpool} service managed thread, sleep on required amount of milliseconds,
 * then perform its notification routines.
 *
 * For the time being the Timer is provided as two different implementations regarded by the
 * environment where it will be used. The first one could be used with Foundation profile and
 * above - it uses the SDK available API to obtain system time. The second one could be used with
 * CLDC configurations or Personal Profile - it is using its own system time measurement utility
 * based on the Calendar class. Both versions are released in the same OSGi service.
 *
 * <p>
 * In case that the timer is used always in delayed execution mode - all Runnables dispatched for
 * execution could be delayed due to traffic on the thread pool service. Using this interface supposes
 * that at most times most of the listeners perform only short welfare executions. Those executions
 * should be fast enough (possibly dispatched in short time intervals) and this to not perform quiet
 * different functions. If some heavy task is to be executed by a listener it would be better to
 * encapsulate it in a new thread or dispatch it as a new job through a thread pool service. The tick
 * limit should be a way to keep the user informed that there is already a queue of job to be processed,
 * rather than the expression of an average value for the processor load. Thus the tick period should be
 * regarded synchronous with the timer thread execution, rather than some period in time.
 *
 * <p>
 *
 * The main purpose of the Timer service is the application to express its needs of notifications.
 * These needs could take one of the following forms:
 * <ul>
 *   <li>recurring notifications with desired period</li>
 *   <li>single notification event</li>
 *   <li>recurring notifications for some period of time</li>
 * </ul>
 *
 */

@ProviderType
public interface Timer {
  /**
   * The timer notification type. Only once.
   */
  public static final int ONE_SHOT_TIMER = 0;
  /**
   * The timer notification type. On periodical basis.
   */
  public static final int PERIODICAL_TIMER = 1;
  /**
   * The timer notification type. Only once. The Runnable should be executed from the timer
   * thread.
   */
  public static final int ONE_SHOT_TIMER_NO_DELAY = 2;
  /**
   * The timer notification type. On periodical basis. The Runnable should be executed from the timer
   * thread.
   */
  public static final int PERIODICAL_TIMER_NO_DELAY = 3;

  /**
   * Adds the <code>listener</code> to the set of Runnables that will be executed after the associate
   * <code>ticks</code> number of milliseconds. Number of ticks by each milliseconds so that the next
   * timer notification after <code>millis</code> milliseconds of current time can be determined. The same
   * listener could be added to other notification lists by emulating it's unique ID with one of the shifted
   * ticks so that it will be differ from the other Runnables currently added to the timer. The complexity
   * of the interface forces for caution when using it.
   *
   * @param listener the listener that should be notified after <code>ticks</code> number of milliseconds.
   * @param millis number of milliseconds from current moment + <code>millis</code> until the notification
   * of the <code>listener</code> is done.
   * @param notifyType one of {@link Timer#PERIODICAL_TIMER}, {@link Timer#PERIODICAL_TIMER_NO_DELAY},
   * {@link Timer#ONE_SHOT_TIMER}, {@link Timer#ONE_SHOT_TIMER_NO_DELAY}
   */
  @Deprecated
  public void notifyAfterMillis(TimerListener listener, long millis, int notifyType);

  /**
   * Adds the <code>listener</code> to the set of Runnables that will be executed after the associate
   * <code>ticks</code> number of milliseconds. Number of ticks by each milliseconds so that the next
   * timer notification after <code>millis</code> milliseconds of current time can be determined. The same
   * listener could be added to other notification lists by emulating it's unique ID with one of the shifted
   * ticks so that it will be differ from the other Runnables currently added to the timer. The complexity
   * of the interface forces for caution when using it.
   *
   * @param listener the listener that should be notified after <code>ticks</code> number of milliseconds.
   * @param millis number of milliseconds from current moment + <code>millis</code> until the notification
   * of the <code>listener</code> is done.
   * @param notifyType one of {@link Timer#PERIODICAL_TIMER}, {@link Timer#PERIODICAL_TIMER_NO_DELAY},
   * {@link Timer#ONE_SHOT_TIMER}, {@link Timer#ONE_SHOT_TIMER_NO_DELAY}
   * @param id the id of the current client emulating unique id for each added notification request
   * @see #notifyAfter(TimerListener, int, int, int)
   */
  @Deprecated
  public void notifyAfterMillis(TimerListener listener, int notifyType, long millis, int id);

  /**
   * Adds the <code>listener</code> to the set of Runnables that will be executed after the associate
   * <code>ticks</code> number of ticks expressed as number of milliseconds added to current time. Number
   * of ticks - usually milliseconds of pure time would be translated to timer ticks so that to decide
   * the next timer notification. The same listener could be added to other notification lists by emulating
   * it's unique ID with one of the shifted ticks so that it will be differ from the other Runnables
   * currently added to the timer. The complexity of the interface forces for caution when using it.
   *
   * @param listener the listener that should be notified after <code>ticks</code> number of milliseconds.
   * @param ticks number of timer ticks. The ticks are translated to milliseconds and the new notification
   * moment is calculated as: number of milliseconds from current moment + <code>ticks</code> milliseconds
   * @param notifyType one of {@link Timer#PERIODICAL_TIMER}, {@link Timer#PERIODICAL_TIMER_NO_DELAY},
   * {@link Timer#ONE_SHOT_TIMER}, {@link Timer#ONE_SHOT_TIMER_NO_DELAY}
   */
  @Deprecated
  public void notifyAfter(TimerListener listener, int ticks, int notifyType);

  /**
   * Adds the <code>listener</code> to the set of Runnables that will be executed after the associate
   * <code>ticks</code> number of ticks expressed as number of milliseconds added to current time. Number
   * of ticks - usually milliseconds of pure time would be translated to timer ticks so that to decide
   * the next timer notification. The same listener could be added to other notification lists by emulating
   * it's unique ID with one of the shifted ticks so that it will be differ from the other Runnables currently
   * added to the timer. The complexity of the interface forces for caution when using it.
   *
   * @param listener the listener that should be notified after <code>ticks</code> number of milliseconds.
   * @param ticks number of timer ticks. The ticks are translated to milliseconds and the new notification
   * moment is calculated as: number of milliseconds from current moment + <code>ticks</code> milliseconds
   * @param notifyType one of {@link Timer#PERIODICAL_TIMER}, {@link Timer#PERIODICAL_TIMER_NO_DELAY},
   * {@link Timer#ONE_SHOT_TIMER}, {@link Timer#ONE_SHOT_TIMER_NO_DELAY}
   * @param id the id of the current client emulating unique id for each added notification request
   * @see #notifyAfter(TimerListener, int, int)
   */
  @Deprecated
  public void notifyAfter(TimerListener listener, int ticks, int notifyType, int id);

  /**
   * Adds the <code>listener</code> to the set of Runnables that will be executed after the associate
   * <code>ticks</code> number of ticks expressed as number of milliseconds added to current time. Number
   * of ticks - usually milliseconds of pure time would be translated to timer ticks so that to decide the
   * next timer notification. The same listener could be added to other notification lists by emulating it's
   * unique ID with one of the shifted ticks so that it will be differ from the other Runnables currently added
   * to the timer. The complexity of the interface forces for caution when using it. Rather let the timer
   * optimize the tick duration instead if setting a small amount of period in every listener.
   *
   * @param listener the listener that should be notified after <code>ticks</code> number of milliseconds.
   * @param milliseconds number of timer ticks. The ticks are translated to milliseconds and the new notification
   * moment is calculated as: number of milliseconds from current moment + <code>ticks</code> milliseconds
   * @param notifyType one of {@link Timer#PERIODICAL_TIMER}, {@link Timer#PERIODICAL_TIMER_NO_DELAY},
   * {@link Timer#ONE_SHOT_TIMER}, {@link Timer#ONE_SHOT_TIMER_NO_DELAY}
   * @param id the id of the current client emulating unique id for each added notification request
   * @param recall the time period from the moment of receiving request for notification till the time
   * after which the result from this request should not be propagated
   *
   * @see #notifyAfter(TimerListener, int, int, int)
   */
  public void addNotifyListener(TimerListener listener, int milliseconds, int notifyType, long recall, int id);

  /**
   * Removes all occurrences of the <code>listener</code> and <code>id</code> from the inner list. If the
   * removal is performed successfully the removed <code>listener</code> will not be notified anymore. When
   * the method ends there will be no occurrences of this <code>listener</code> in the current inner list.
   *
   * @param listener the listener that shall not be notified anymore
   * @param id client id emulating unique id for the notification request of the listener
   * @see #notifyAfter(TimerListener, int, int, int)
   * @see #addNotifyListener(TimerListener, int, int, long, int)
   */
  public void removeListener(TimerListener listener, int id);
}
