/*
 * Pairs one measured duration with the argument string of the call that took it; Bench uses it for
 * the fastest and slowest call of an event.
 */
package com.zalnoren.util.benchmark;

/**
 * Represents a measurement result entry.
 * 
 */
public class BenchmarkResult {
	
	private final String arguments;
	private final long time;
	
	/**
	 * Package-private, so results are built only inside this package.
	 */
	BenchmarkResult(long time, String arguments) {
		this.time = time;
		this.arguments = arguments;
	}
	
	/**
	 * Returns the arguments of the result entry.
	 * 
	 * @return A String representation of the arguments of the result entry. 
	 */
	public String getArguments() {
		return arguments;
	}
	
	/**
	 * Returns the measured time of the result entry.
	 * 
	 * @return A long value representing the measured time of this result entry. 
	 */
	public long getTime() {
		return this.time;
	}
	
	public String toString() {
		return "{duration: " + time + ", args: " + arguments + "}";
	}
}
