package com.zalnoren.util.propertiesfile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the message classes: fills their static String fields from a properties bundle and
 * formats messages with {0}-style arguments.
 */
public abstract class NLS {

	protected NLS() {
	}

	/**
	 * Sets each non-final static String field of the class whose name is a key of the bundle to
	 * the key's value. Without such a bundle the fields keep their values.
	 *
	 * @param bundleName the base name of the properties bundle
	 * @param clazz the message class
	 */
	public static void initializeMessages(String bundleName, Class<?> clazz) {
		final ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), clazz.getClassLoader());
		} catch (MissingResourceException mre) {
			return;
		}
		for (Field field : clazz.getDeclaredFields()) {
			final int mod = field.getModifiers();
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == String.class
					&& bundle.containsKey(field.getName())) {
				try {
					field.setAccessible(true);
					field.set(null, bundle.getString(field.getName()));
				} catch (Exception e) {
					// the field keeps its value
				}
			}
		}
	}

	/**
	 * Replaces each {n} in the message with the n-th argument.
	 *
	 * @param message the message
	 * @param args the arguments
	 * @return the formatted message
	 */
	public static String fmt(String message, Object... args) {
		String result = message;
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
