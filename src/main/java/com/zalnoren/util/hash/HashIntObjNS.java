package com.zalnoren.util.hash;

import java.util.Arrays;

/**
 * A map from int keys to objects, not synchronized. The keys in use are in {@link #keys}, in the
 * order they were first put.
 */
public class HashIntObjNS {

	/** The keys of this map. */
	public int[] keys = new int[0];

	private Object[] values = new Object[0];

	/**
	 * Maps a key to a value, replacing an earlier value of the key.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void put(int key, Object value) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				values[i] = value;
				return;
			}
		}
		keys = Arrays.copyOf(keys, keys.length + 1);
		values = Arrays.copyOf(values, values.length + 1);
		keys[keys.length - 1] = key;
		values[values.length - 1] = value;
	}

	/**
	 * Returns the value of a key.
	 *
	 * @param key the key
	 * @return the value, or null if the key is not mapped
	 */
	public Object get(int key) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				return values[i];
			}
		}
		return null;
	}
}
