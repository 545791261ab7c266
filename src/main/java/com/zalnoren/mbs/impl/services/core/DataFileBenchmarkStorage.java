/*
 * Stores benchmark flags and entries as files in a bundle's data area, one directory per bundle id
 * and collector. file resolves each path, or returns null when there is no context, no bid or no
 * data area; then nothing is written and reads give nothing or FLAG_NOT_DEFINED. Flags live in a
 * properties file rewritten whole on each set, and entries are appended as length-prefixed records
 * and read back in order. resetData deletes the two entry files but keeps the flags, and one
 * static lock serializes file access across all instances.
 */
package com.zalnoren.mbs.impl.services.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;

import com.zalnoren.util.benchmark.Bench;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkStorage;
import com.zalnoren.util.benchmark.MeasurementsEntry;
import com.zalnoren.util.io.Externalizable;

/**
 * Keeps the flags and entries of each collector in files under
 * {@code benchmark/<bid>/<collectorName>} of a bundle's data area. Entries are appended as
 * records of their name and their own serialized form; a later record of a name replaces an
 * earlier one when read. Without a data area nothing is stored and no flag is defined.
 */
final class DataFileBenchmarkStorage implements BenchmarkStorage {

	/**
	 * Static, so instances made for different contexts never interleave their reads and writes of
	 * the same files.
	 */
	private static final Object LOCK = new Object();

	private static final String FLAGS = "flags.properties";

	private static final String BENCHMARKS = "benchmarks.dat";

	private static final String MEASUREMENTS = "measurements.dat";

	private final BundleContext bc;

	DataFileBenchmarkStorage(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * Example: bid 12 and collector example give benchmark/12/example/<name>. getDataFile returns
	 * null without file system support and throws IllegalStateException once the context is
	 * invalid.
	 */
	private File file(String bid, String collectorName, String name) {
		if (bc == null || bid == null) {
			return null;
		}
		try {
			final File dir = bc.getDataFile("benchmark/" + bid + "/" + collectorName);
			return dir != null ? new File(dir, name) : null;
		} catch (IllegalStateException ise) {
			// the bundle is no longer active
			return null;
		}
	}

	public int readFlag(int flag, String bid, String collectorName) {
		final File f = file(bid, collectorName, FLAGS);
		synchronized (LOCK) {
			// Flags are keyed by their int code as a string. A missing key gives FLAG_NOT_DEFINED;
			// "true" in any case gives FLAG_TRUE and any other value FLAG_FALSE.
			final String value = readFlags(f).getProperty(String.valueOf(flag));
			return value == null ? FLAG_NOT_DEFINED : Boolean.parseBoolean(value) ? FLAG_TRUE : FLAG_FALSE;
		}
	}

	public void setFlag(int flag, String bid, String collectorName, boolean value) {
		final File f = file(bid, collectorName, FLAGS);
		if (f == null) {
			return;
		}
		synchronized (LOCK) {
			// Reading, changing and rewriting the file all happen inside the lock, so a concurrent
			// setFlag of another flag is not lost.
			final Properties flags = readFlags(f);
			flags.setProperty(String.valueOf(flag), String.valueOf(value));
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				flags.store(out, null);
			} catch (IOException ioe) {
				throw new IllegalStateException(ioe.toString(), ioe);
			}
		}
	}

	private static Properties readFlags(File f) {
		final Properties flags = new Properties();
		if (f != null && f.isFile()) {
			try (FileInputStream in = new FileInputStream(f)) {
				flags.load(in);
			} catch (IOException ioe) {
				throw new IllegalStateException(ioe.toString(), ioe);
			}
		}
		return flags;
	}

	public void storeBenchmarkEntry(BenchmarkEntry be, String bid, String collectorName) {
		// The entry's name is the record key, so a later store of the same name replaces the
		// earlier entry when read back. The cast requires benchmark entries to implement
		// Externalizable.
		append(file(bid, collectorName, BENCHMARKS), be.getName(), (Externalizable) be);
	}

	public void storeMeasurementEntry(MeasurementsEntry me, String bid, String collectorName) {
		// Measurements have no name. Each is written with an empty key, and all are kept in order.
		append(file(bid, collectorName, MEASUREMENTS), "", me);
	}

	private static void append(File f, String name, Externalizable entry) {
		if (f == null) {
			return;
		}
		try {
			// Serializing into memory first, outside the lock, yields the byte count for the
			// length prefix.
			final ByteArrayOutputStream data = new ByteArrayOutputStream();
			entry.writeObject(data);
			synchronized (LOCK) {
				f.getParentFile().mkdirs();
				// Opening in append mode adds each record to the end. Each record is writeUTF of
				// the name (a 2-byte length, then the bytes), a 4-byte length, then the data. For
				// example, name "outer" with 30 data bytes takes 2+5+4+30 = 41 bytes.
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f, true))) {
					out.writeUTF(name);
					out.writeInt(data.size());
					data.writeTo(out);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	public void readEntries(String bid, String collectorName, Map<String, BenchmarkEntry> benchmarks,
			List<MeasurementsEntry> measurements) {
		final File bFile = file(bid, collectorName, BENCHMARKS);
		final File mFile = file(bid, collectorName, MEASUREMENTS);
		// Both paths come from the same directory, so a null benchmark path means no measurement
		// path either.
		if (bFile == null) {
			return;
		}
		synchronized (LOCK) {
			try {
				for (Object[] record : read(bFile)) {
					// Each record becomes a new Bench carrying the stored name and is put by
					// getName, so a later record of a name overwrites an earlier one.
					final Bench bench = new Bench((String) record[0], null);
					bench.readObject(new ByteArrayInputStream((byte[]) record[1]));
					benchmarks.put(bench.getName(), bench);
				}
				for (Object[] record : read(mFile)) {
					final MeasurementsEntry entry = new MeasurementsEntry();
					entry.readObject(new ByteArrayInputStream((byte[]) record[1]));
					measurements.add(entry);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e.toString(), e);
			}
		}
	}

	private static List<Object[]> read(File f) throws IOException {
		final List<Object[]> records = new ArrayList<Object[]>();
		// A file not yet written gives no records.
		if (!f.isFile()) {
			return records;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			while (true) {
				final String name;
				try {
					// Reaching end of file where a name would start ends the list normally. An end
					// inside a length or data field is not caught here and reaches readEntries as
					// an exception.
					name = in.readUTF();
				} catch (EOFException eof) {
					return records;
				}
				final byte[] data = new byte[in.readInt()];
				in.readFully(data);
				records.add(new Object[] { name, data });
			}
		}
	}

	public void resetData(String bid, String collectorName) {
		synchronized (LOCK) {
			// Only the two entry files are deleted; flags.properties stays, so flags outlive a
			// reset. A file that does not exist is simply left absent.
			for (String name : new String[] { BENCHMARKS, MEASUREMENTS }) {
				final File f = file(bid, collectorName, name);
				if (f != null) {
					f.delete();
				}
			}
		}
	}
}
