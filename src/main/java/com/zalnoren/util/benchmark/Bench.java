/*
 * Accumulates timing statistics for one named event: a count, a total, the shortest and longest
 * duration, and the argument strings of the calls that produced those extremes. BenchmarkUtil
 * creates one Bench per begin call, opens it with start and closes it with end. It then either
 * keeps that Bench as the event's global entry or merges it into the existing one. The numbers can
 * be written to and read back from a stream in a fixed field order.
 */
package com.zalnoren.util.benchmark;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.time.Time;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

/** @hidden  */
public final class Bench implements BenchmarkEntry, Externalizable {
	private final String name;

	private int count;

	private long total;

	/**
	 * Tick of the open measurement, or 0 while none is open; start() rejects a second start and
	 * end() rejects an end without a start by testing this value.
	 */
	private long start;

	/**
	 * -1 means no duration has been recorded yet; end and merge treat a negative min or max as
	 * empty.
	 */
	private long min = -1;

	private long max = -1;

	BenchmarkResult resultMin;
	
	BenchmarkResult resultMax;
	
	List<String> tags;
	
	String currentArguments;
	
	public Bench(String name, String argumentsCurrent) {
		this.name = name;
		this.currentArguments = argumentsCurrent; 
		reset();
	}
	
	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public long getTotalTime() {
		return total;
	}

	public long getMinDuration() {
		return min;
	}

	public long getMaxDuration() {
		return max;
	}

	public BenchmarkResult getMinimum() {
		return resultMin;
	}

	public BenchmarkResult getMaximum() {
		return resultMax;
	}

	public void reset() {
		count = 0;
		start = total = 0;
		min = -1;
		max = -1;
		resultMin = resultMax = null;
	}
	
	long start() { 
		return start(Time.getTick());
	}
	
	long start(long pStart) {
		if (start != 0) throw new IllegalStateException();
		return start = pStart;
	}
	
	long end() { 
		return end(Time.getTick());
	}
	
	/**
	 * Example: start 100 and end 130 give a duration of 30; with min and max still -1 both become
	 * 30, count becomes 1 and total 30.
	 */
	long end(long pEnd) {
		if (start == 0) throw new IllegalStateException();
		long endTime = pEnd;
		long duration = endTime - start;
		if (min < 0 || duration < min) min = duration; 
		if (duration > max) max = duration;
		start = 0;
		count += 1;
		total += duration;
		return duration;
	}

	/**
	 * Adds the other entry's count and total, and takes its min or max when it is more extreme,
	 * recording that entry's arguments as the extreme result; e.g. min 30 merged with min 20 gives
	 * min 20.
	 */
	void merge(Bench bench) {
		total += bench.total;
		if (min < 0 || bench.min < min) {
			min = bench.min;
			this.resultMin = new BenchmarkResult(min, bench.currentArguments);
		}
		if (max < 0 || bench.max > max) {
			max = bench.max;
			this.resultMax = new BenchmarkResult(max, bench.currentArguments);
		}
		count += bench.count;
	}

	/**
	 * Field order is count, total, min, max, then byte 1 followed by the minimum and maximum
	 * argument strings, or byte 0 when no results exist; readObject reads in the same order.
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		ObjectOutputStream oos;
		oos = new ObjectOutputStream(oStream);
		oos.writeInt(count);
		oos.writeLong(total);
		oos.writeLong(min);
		oos.writeLong(max);
		if (resultMin == null) {
			oos.write(0);
		} else {
			oos.write(1);
			oos.writeObject(resultMin.getArguments());
			oos.writeObject(resultMax.getArguments());
		}
		oos.flush();
	}

	public void readObject(InputStream iStream) throws Exception {
		ObjectInputStream ois;
		ois = new ObjectInputStream(iStream);
		count = ois.readInt();
		total = ois.readLong();
		min = ois.readLong();
		max = ois.readLong();
		if (ois.read() == 1) {
			this.resultMin = new BenchmarkResult(min, (String)ois.readObject());
			this.resultMax = new BenchmarkResult(max, (String)ois.readObject());
		}
	}
}
