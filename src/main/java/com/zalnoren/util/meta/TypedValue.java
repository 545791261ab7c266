package com.zalnoren.util.meta;

import org.osgi.framework.Version;

/**
 * Converts manifest values to their types.
 */
public final class TypedValue {

	private TypedValue() {
	}

	/**
	 * Parses a version.
	 *
	 * @param value the version text; surrounding white space is ignored
	 * @return the version
	 * @throws IllegalArgumentException if the text is not a valid version
	 */
	public static Version getVersion(String value) {
		return Version.parseVersion(value);
	}
}
