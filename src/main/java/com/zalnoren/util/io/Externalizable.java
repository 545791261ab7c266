package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes its own state to a stream and reads it back.
 */
public interface Externalizable {

	/**
	 * Writes the state of this object to the given stream.
	 *
	 * @param oStream the stream to write to
	 * @throws Exception if writing fails
	 */
	public void writeObject(OutputStream oStream) throws Exception;

	/**
	 * Reads the state of this object from the given stream.
	 *
	 * @param iStream the stream to read from
	 * @throws Exception if reading fails
	 */
	public void readObject(InputStream iStream) throws Exception;
}
