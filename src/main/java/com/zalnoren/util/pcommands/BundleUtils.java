package com.zalnoren.util.pcommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Finds bundles for command arguments and prints them.
 */
public final class BundleUtils {

	private BundleUtils() {
	}

	/**
	 * Returns a short text for a bundle: its symbolic name, version and id.
	 *
	 * @param bundle the bundle
	 * @return the text
	 */
	public static String toString(Bundle bundle) {
		return bundle.getSymbolicName() + " " + bundle.getVersion() + " [" + bundle.getBundleId() + "]";
	}

	/**
	 * Returns the bundles that a text names: a bundle id, or a symbolic name or location.
	 *
	 * @param spec the text
	 * @param bc the context to look the bundles up in
	 * @return the bundles, or null if none matches
	 */
	public static Bundle[] getBundles(String spec, BundleContext bc) {
		final List<Bundle> result = new ArrayList<Bundle>();
		try {
			final Bundle bundle = bc.getBundle(Long.parseLong(spec.trim()));
			if (bundle != null) {
				result.add(bundle);
			}
		} catch (NumberFormatException nfe) {
			for (Bundle bundle : bc.getBundles()) {
				if (spec.equals(bundle.getSymbolicName()) || spec.equals(bundle.getLocation())) {
					result.add(bundle);
				}
			}
		}
		return result.isEmpty() ? null : result.toArray(new Bundle[result.size()]);
	}

	/**
	 * Returns the bundles that any of the texts names, each once.
	 *
	 * @param specs the texts
	 * @param bc the context to look the bundles up in
	 * @param found the set the bundles are collected in
	 * @return the bundles, or null if none matches
	 */
	public static Bundle[] getBundles(String[] specs, BundleContext bc, Set<Bundle> found) {
		for (String spec : specs) {
			final Bundle[] bundles = getBundles(spec, bc);
			if (bundles != null) {
				for (Bundle bundle : bundles) {
					found.add(bundle);
				}
			}
		}
		return found.isEmpty() ? null : found.toArray(new Bundle[found.size()]);
	}
}
