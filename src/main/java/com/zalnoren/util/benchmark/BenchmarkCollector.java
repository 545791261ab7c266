package com.zalnoren.util.benchmark;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Service through which the statistics of one {@link BenchmarkUtil} are read and its settings
 * changed.
 */
@ProviderType
public interface BenchmarkCollector {

	/** @return the name of the collector */
	public String getName();

	/** @param flag whether benchmarks are recorded */
	public void setEnabled(boolean flag);

	/** @return whether benchmarks are recorded */
	public boolean isEnabled();

	/** Clears the statistics, when the collector is resetable. */
	public void reset();

	/** @return the benchmark entries */
	public BenchmarkEntry[] getEntries();

	/** @return the benchmark entries */
	public BenchmarkEntry[] getBenchmarkEntries();

	/** @return the measurements */
	public MeasurementsEntry[] getMeasurementsEntries();

	/** @param flag whether results are kept across instances */
	public void setPersistent(boolean flag);

	/** @return whether results are kept across instances */
	public boolean isPersistent();

	/** @param flag whether reset clears the statistics */
	public void setResetable(boolean flag);

	/** @return whether reset clears the statistics */
	public boolean isResetable();

	/** @param flag whether details are printed */
	public void setPrintDetails(boolean flag);

	/** @return whether details are printed */
	public boolean isPrintDetailsEnabled();
}
