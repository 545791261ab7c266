/*
 * Holds one collector's data in four public final fields set once by the constructor: its bundle
 * id, its name, its benchmark entries by name and its measurements. The map and list are stored as
 * given, not copied.
 */
package com.zalnoren.mbs.impl.services.core;

import java.util.List;
import java.util.Map;

import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.MeasurementsEntry;

/**
 * The data of one benchmark collector: its bundle id, name, entries and measurements.
 */
public class BenchmarkUnit {

	public final String bid;

	public final String collectorName;

	public final Map<String, BenchmarkEntry> benchmarks;

	public final List<MeasurementsEntry> measurements;

	public BenchmarkUnit(String bid, String collectorName, Map<String, BenchmarkEntry> benchmarks,
			List<MeasurementsEntry> measurements) {
		this.bid = bid;
		this.collectorName = collectorName;
		this.benchmarks = benchmarks;
		this.measurements = measurements;
	}
}
