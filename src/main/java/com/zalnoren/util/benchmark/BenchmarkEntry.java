package com.zalnoren.util.benchmark;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Stores the results of measured benchmark performance counter <code>name</code> into one entry.
 * The entry provides number and total result value of operation's measurements.
 * 
 */
@ProviderType
public interface BenchmarkEntry {

	/**
	 * The name of the measured benchmark performance counter.
	 *  
	 * @return string representation of the name.
	 */
	public String getName();

	/**
	 * Returns the number of measurements for this benchmarkEntry.
	 *  
	 * @return number of measurements.
	 */
	public int getCount();

	/**
	 * Returns the total time used by measurements of this benchmarkEntry.
	 * 
	 * @return total time.
	 */
	public long getTotalTime();

	/**
	 * Returns the minimum time consumed by one measurement.
	 * 
	 * @return minimum time consumption.
	 */
	public long getMinDuration();

	/**
	 * Returns the maximum time consumed by one measurement.
	 * 
	 * @return maximum time consumption.
	 */
	public long getMaxDuration();
	
	/**
	 * Returns the minimum result of measurement.
	 * 
	 * @return An instance of <code>BenchmarkResult</code> entry representing 
	 * the minimum result of measurement.
	 */
	public BenchmarkResult getMinimum();

	/**
	 * Returns the maximum result of measurement.
	 * 
	 * @return An instance of <code>BenchmarkResult</code> entry representing 
	 * the maximum result of measurement.
	 */	
	public BenchmarkResult getMaximum();

	/**
	 * Reset the internal values of the querried <code>BenchmarkEntry</code>.
	 *  
	 */
	public void reset();
}
