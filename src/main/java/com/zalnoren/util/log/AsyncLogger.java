package com.zalnoren.util.log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.zalnoren.util.common.ThreadUtils;

/**
 * Queues log entries and writes them to the console from its own thread, so that the caller does
 * not wait for the output.
 */
public final class AsyncLogger extends ConsoleLogger implements Runnable {

	private static AsyncLogger instance;

	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

	private AsyncLogger() {
	}

	/**
	 * Returns the shared instance, starting its thread on first use.
	 *
	 * @return the asynchronous logger
	 */
	public static synchronized AsyncLogger getInstance() {
		if (instance == null) {
			instance = new AsyncLogger();
			final Thread thread = ThreadUtils.createThread(null, instance, "AsyncLogger");
			thread.setDaemon(true);
			thread.start();
		}
		return instance;
	}

	@Override
	public void log(int level, int module, long bundleId, String msg, Throwable t) {
		queue.add(new Object[] { level, module, bundleId, msg, t });
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Object[] e = queue.take();
				super.log((Integer) e[0], (Integer) e[1], (Long) e[2], (String) e[3], (Throwable) e[4]);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
}
