/*
 * Persists benchmark data per collector, keyed by a bundle id string and a collector name.
 * BenchmarkUtil writes each finished benchmark entry and each measurement here, and loads earlier
 * entries into its own map and list when persistence is on. It clears the stored data on reset and
 * keeps four boolean settings as flags. readFlag answers with a three-state value, so that a
 * setting never stored can be told apart from one stored as false, which lets the caller fall back
 * to system properties.
 */
package com.zalnoren.util.benchmark;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The storage manager for measurements. The storage holds the persistent
 * measurements data of the Benchmark util.
 * 
 */
@ProviderType
public interface BenchmarkStorage {

	/**
	 * Returned by readFlag when the flag was never stored; BenchmarkUtil then reads the matching
	 * system property and stores what it found.
	 */
	public static final int FLAG_NOT_DEFINED = 0;

	/**
	 * readFlag results for a flag that has been stored as true or as false.
	 */
	public static final int FLAG_TRUE = 1;

	public static final int FLAG_FALSE = 2;

	/**
	 * Flag types accepted by readFlag and setFlag; BenchmarkUtil maps ENABLED, RESETABLE,
	 * PERSISTENT and DETAILS to its enabled, isResetable, isPersistent and printDetails fields.
	 */
	public static final int TYPE_ENABLED = 0;

	public static final int TYPE_RESETABLE = 1;

	public static final int TYPE_PERSISTENT = 2;

	public static final int TYPE_DETAILS = 3;

	/**
	 * Store the <code>BenchmarkEntry</code> values for one measurement.
	 * 
	 * @param be
	 *            - the benchmark entry that should be stored.
	 * @param bid
	 *            - bundle id of currentCollector.
	 * @param collectorName
	 *            - a name of the collector.
	 */
	public void storeBenchmarkEntry(BenchmarkEntry be, String bid, String collectorName);

	/**
	 * Store the <code>MeasurementsEntry</code> values for one measurement.
	 * 
	 * @param me
	 *            - The measurement that should be stored.
	 * @param bid
	 *            - bundle id of currentCollector.
	 * @param collectorName
	 *            - a name of the collector.
	 */
	public void storeMeasurementEntry(MeasurementsEntry me, String bid, String collectorName);

	/**
	 * Read the value of a flag of the given type.
	 * 
	 * @param FLAG
	 *            - the type of the flag that is requested for reading. - see constants
	 *            {@link #TYPE_ENABLED} {@link #TYPE_RESETABLE} {@link #TYPE_PERSISTENT} {@link #TYPE_DETAILS}
	 * @param bid
	 *            - bundle id of currentCollector.
	 * @param collectorName
	 *            - a name of the collector.
	 * @return one of {@link #FLAG_TRUE} {@link #FLAG_FALSE} {@link #FLAG_NOT_DEFINED}
	 */
	public int readFlag(int FLAG, String bid, String collectorName);

	/**
	 * Set an external flag within the storage.
	 * 
	 * @param FLAG
	 *            - the type of the flag that should be set. - see constants
	 *            {@link #TYPE_ENABLED} {@link #TYPE_RESETABLE} {@link #TYPE_PERSISTENT} {@link #TYPE_DETAILS}
	 * @param bid
	 *            - bundle id of currentCollector.
	 * @param collectorName
	 *            - a name of the collector.
	 * @param value
	 *            - boolean value of the given flag.
	 */
	public void setFlag(int FLAG, String bid, String collectorName, boolean value);

	/**
	 * Read the persisted entries for the given <code>collectorName</code>
	 * 
	 * @param bid
	 *            - bundle id of currentCollector.
	 * @param collectorName
	 *            - a name of the collector.
	 * @param benchmarks
	 *            - a benchmark entries to be set.
	 * @param measurements
	 *            - a measurement entries to be set.
	 */
	public void readEntries(String bid, String collectorName, Map<String,BenchmarkEntry> benchmarks, List<MeasurementsEntry> measurements);
	
	/**
	 * Reset the benchmarkEntries for the given <code>collectorName</code>
	 * 
	 * @param bid
	 *            - bundle id of currentCollector.
	 * @param collectorName
	 *            - a name of the collector.
	 */
	public void resetData(String bid, String collectorName);
}
