/*
 * Holds one timestamped event with a module, a text and a time spent; BenchmarkUtil.measureNow
 * records these with a time spent of -1. writeObject and readObject use the same field order.
 */
package com.zalnoren.util.benchmark;

import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stores a driver events, mainly collected from drivers. The event provides a timestamp, a time spent, and a text.
 * 
 */
public final class MeasurementsEntry implements Externalizable {

	private long timeSpent;

	private long timeStamp;

	private String module;

	private String text;

	public MeasurementsEntry(String pModule, String pText, long pTime, long pDelta) {
		module = pModule;
		text = pText;
		timeStamp = pTime;
		timeSpent = pDelta;
	}

	/**
	 * Empty instance for readObject to fill from a stream.
	 */
	public MeasurementsEntry() {
		//Do nothing here
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getModule() {
		return module;
	}

	public long getTimeSpent() {
		return timeSpent;
	}

	public String getText() {
		return text;
	}

	/**
	 * Order is text, module, timeSpent, timeStamp, and readObject reads the same order, so both
	 * must change together. Each call wraps the stream in a new object stream, which writes its
	 * own header.
	 */
	public void writeObject(OutputStream oStream) throws Exception {
		ObjectOutputStream oos;
		oos = new ObjectOutputStream(oStream);
		oos.writeObject(text);
		oos.writeObject(module);
		oos.writeLong(timeSpent);
		oos.writeLong(timeStamp);
		oos.flush();
	}

	public void readObject(InputStream iStream) throws Exception {
		ObjectInputStream ois;
		ois = new ObjectInputStream(iStream);
		text = (String)ois.readObject();
		module = (String)ois.readObject();
		timeSpent = ois.readLong();
		timeStamp = ois.readLong();
	}
}
