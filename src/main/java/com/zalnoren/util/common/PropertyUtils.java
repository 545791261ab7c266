package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Reads properties from a bundle context, or from the system properties when there is none.
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * Returns the value of a property.
	 *
	 * @param bc the context to read from, or null for the system properties
	 * @param name the name of the property
	 * @return the value, or null if the property is not set
	 */
	public static String getProperty(BundleContext bc, String name) {
		return bc != null ? bc.getProperty(name) : System.getProperty(name);
	}

	/**
	 * Returns the value of a property, or a default when it is not set.
	 *
	 * @param bc the context to read from, or null for the system properties
	 * @param name the name of the property
	 * @param def the value returned when the property is not set
	 * @return the value of the property or def
	 */
	public static String getProperty(BundleContext bc, String name, String def) {
		final String value = getProperty(bc, name);
		return value != null ? value : def;
	}

	/**
	 * Returns whether a property is set to "true", ignoring case.
	 *
	 * @param bc the context to read from, or null for the system properties
	 * @param name the name of the property
	 * @return true if the property is "true", false otherwise
	 */
	public static boolean getBoolean(BundleContext bc, String name) {
		return "true".equalsIgnoreCase(getProperty(bc, name));
	}
}
