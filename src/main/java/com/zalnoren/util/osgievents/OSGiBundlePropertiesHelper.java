/*
 * Builds string-keyed property maps that describe a throwable, a service reference or a bundle,
 * for use as logging or event context. Each fillProperties overload writes into the caller's map
 * only when its source object is non-null, adds some keys only when their values are present, and
 * returns the same map so several overloads can fill one map in turn. For bundles, the signer
 * value comes from getBundleSigners, which formats each certificate chain through
 * formatCertificateChain and reads every subject DN with getSubjectDN. getSubjectDN goes through
 * PrivilegedRunner to the shared PrivilegedActions dispatcher, which looks up the certificate
 * getSubjectDN method reflectively once and caches it in its own fields.
 */
package com.zalnoren.util.osgievents;

import com.zalnoren.util.misc.BasicUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.Method;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.event.EventConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides a set of utility functions for preparing logging and events'
 * properties out of OSGi bundle objects.
 * </p>
 * 
 */
public final class OSGiBundlePropertiesHelper implements EventConstants {

    /** Logger instance. */
    private static final Logger LOGGER = LoggerFactory.getLogger(OSGiBundlePropertiesHelper.class.getName());

    /**
     * Private constructor to avoid construction of this utility class.
     */
    private OSGiBundlePropertiesHelper() {
        // empty
    }

    /**
     * Gets a {@link Map} filled with properties of the specified
     * {@link Throwable}.
     * 
     * @param map
     *            Map to be filled in.
     * @param throwable
     *            Throwable which is to provide the properties.
     */
    public static Map<String, Object> fillProperties(final Map<String, Object> map, final Throwable throwable) {
        // A null throwable leaves the map untouched; otherwise the map must be non-null, since put
        // is called on it.
        if (null != throwable) {
            map.put("exception", throwable); //$NON-NLS-1$
            // The class name is stored as a string next to the object itself, e.g.
            // "java.io.IOException" for an IOException.
            map.put("exception.class", throwable.getClass().getName()); //$NON-NLS-1$
            final String message = throwable.getMessage();
            // The message key is left out when getMessage returns null, so a missing key means
            // there was no message.
            if (message != null) {
                map.put("exception.message", throwable.getMessage()); //$NON-NLS-1$
            }
        }

        return map;
    }

    /**
     * Gets a {@link Map} filled with properties of the specified
     * {@link ServiceReference}.
     * 
     * @param map
     *            Map object to be filled in.
     * @param serviceReference
     *            ServiceReference to provide the properties.
     */
    public static Map<String, Object> fillProperties(final Map<String, Object> map,
            final ServiceReference<?> serviceReference) {
        // A null reference returns the map unchanged.
        if (null != serviceReference) {
            map.put("service", serviceReference); //$NON-NLS-1$

            // Stored without a type or null check, unlike the pid and objectClass keys below.
            map.put("service.id", serviceReference.getProperty(Constants.SERVICE_ID)); //$NON-NLS-1$

            Object tmp = serviceReference.getProperty(Constants.SERVICE_PID);

            // The pid is copied only when it is a single String; any other type, or no pid at all,
            // skips the key.
            if (tmp instanceof String) {
                map.put("service.pid", tmp); //$NON-NLS-1$
            }

            tmp = serviceReference.getProperty(Constants.OBJECTCLASS);

            // objectClass is copied only when it is a String array; any other form skips the key.
            if (tmp instanceof String[]) {
                map.put("service.objectClass", tmp); //$NON-NLS-1$
            }
        }

        return map;
    }

    /**
     * Gets a {@link Map} filled with properties of the specified {@link Bundle}.
     * 
     * @param map
     *            Map to be filled in.
     * @param bundle
     *            Bundle which is to provide the properties.
     */
    public static Map<String, Object> fillProperties(final Map<String, Object> map, final Bundle bundle) {
        // A null bundle returns the map unchanged.
        if (null != bundle) {
            map.put("bundle", bundle); //$NON-NLS-1$
            // The id is boxed as a Long, matching the documented value type of bundle.id.
            map.put("bundle.id", new Long(bundle.getBundleId())); //$NON-NLS-1$
            // Always present for a non-null bundle: an empty string, one formatted chain string,
            // or a list of them.
            map.put("bundle.signer", getBundleSigners(bundle)); //$NON-NLS-1$

            final Version version = bundle.getVersion();

            // Version and symbolic name are added only when non-null, so a bundle without a
            // symbolic name simply lacks that key.
            if (version != null) {
                map.put("bundle.version", version); //$NON-NLS-1$
            }

            final String symbolicName = bundle.getSymbolicName();

            if (symbolicName != null) {
                map.put("bundle.symbolicName", symbolicName); //$NON-NLS-1$
            }
        }

        return map;
    }

    /**
     * Get the specified {@link Map} filled with properties of the specified
     * {@link Bundle}.
     * 
     * @param map
     *            Map to be filled in.
     * @param bundle
     *            Bundle which will provides the properties.
     * @deprecated Use
     *             {@link OSGiBundlePropertiesHelper#fillProperties(Map, Bundle)}
     *             instead.
     */
    @Deprecated
    public static void fillBundleProperties(final Map<String, Object> map, final Bundle bundle) {
        // Delegates and drops the returned map, which is the same object that was passed in.
        fillProperties(map, bundle);
    }

    /**
     * Gets a {@link Map} filled with properties of the specified
     * {@link Bundle}. Provides loggers with standard context data about the
     * bundle which is to be logged.
     * 
     * @param bundle
     *            Notifying bundle which is to provide the properties.
     * @return Map filled with the following bundle properties: <table border=1>
     *         <th> Key </th>
     *         <th> Value type </th>
     *         <tr>
     *         <td> bundle </td>
     *         <td> {@link Bundle} </td>
     *         </tr>
     *         <tr>
     *         <td> bundle.id </td>
     *         <td> {@link Long} </td>
     *         </tr>
     *         <tr>
     *         <td> bundle.signer </td>
     *         <td> {@link String} or a list </td>
     *         </tr>
     *         <tr>
     *         <td> bundle.symbolicName </td>
     *         <td> {@link String} </td>
     *         </tr>
     *         <tr>
     *         <td> bundle.version </td>
     *         <td> {@link Version} </td>
     *         </tr>
     *         </table> If there are no signers for this bundle an empty string
     *         "" is returned for signer's value. If there are more than one
     *         chains of signing certificates a {@link List} with element
     *         formatted as the single certificate is returned.
     * @see OSGiBundlePropertiesHelper#getBundleSigners(Bundle)
     */
    public static Map<String, Object> getBundleProperties(final Bundle bundle) {
        // A fresh map with capacity 6 holds the at most five keys the bundle overload adds.
        return fillProperties(new HashMap<String, Object>(6), bundle);
    }

    /**
     * Gets bundle's signer certificates.
     * 
     * @param bundle
     *            Bundle to get its signer certificates.
     * @return If there is only one chain of signing certificates a
     *         {@link String} with the subject DNs of the chain's
     *         certificates separated by ';', in the order of the chain.
     *         If there are more than one signing certificate chains a
     *         {@link List} of {@link String} instances formatted in the above
     *         way is returned. If the bundle doesn't have any signers an empty
     *         string is returned. The ordering in the list is arbitrary.
     */
    private static Object getBundleSigners(final Bundle bundle) {
        // Each entry is keyed by a signer certificate and holds that signer's chain as its value;
        // null or empty means the bundle has no signers.
        final Map<X509Certificate, List<X509Certificate>> certs = bundle.getSignerCertificates(Bundle.SIGNERS_ALL);

        if (certs != null && !certs.isEmpty()) {
            // One builder is shared by all chains formatted in this call; 25 is only its starting
            // capacity.
            final StringBuilder nextChain = new StringBuilder(25);
            final Iterator<List<X509Certificate>> iterator = certs.values().iterator();

            // With exactly one signer the chain string is returned directly; the builder is still
            // empty, so no reset is needed.
            if (certs.size() == 1) {
                return formatCertificateChain(iterator.next(), nextChain, false);
            }

            // With two or more signers each chain becomes one list element, in the map's iteration
            // order, e.g. two signers give a two-element list of strings.
            final List<Object> resultList = new LinkedList<Object>();

            while (iterator.hasNext()) {
                final Object value = iterator.next();

                // The instanceof check skips null chain values.
                if (value instanceof List<?>) {
                    final List<?> list = (List<?>) value;

                    // clean=true resets the shared builder, so without it the second chain's
                    // string would begin with the first chain's DNs.
                    resultList.add(formatCertificateChain(list, nextChain, true));
                }
            }

            return resultList;
        }

        // Unsigned bundles get an empty string rather than null.
        return ""; //$NON-NLS-1$
    }

    /**
     * Formats a chain of signing certificates
     * 
     * @param list
     *            The chain.
     * @param nextChain
     *            Used to avoid consuming extra memory.
     * @param clean
     *            If true cleans the input StringBuilder before
     *            the formatting.
     * @return The formatted String.
     */
    private static String formatCertificateChain(final List<?> list, final StringBuilder nextChain,
            final boolean clean) {
        // Callers passing false must supply an empty builder, or the output is appended to what it
        // already holds.
        if (clean) {
            nextChain.setLength(0);
        }

        final Iterator<?> iter = list.iterator();
        // The flag puts ';' only between DNs, so a chain of two certificates yields "DN1;DN2" with
        // no leading or trailing separator.
        boolean first = true;

        while (iter.hasNext()) {
            if (first) {
                first = false;
            } else {
                nextChain.append(';');
            }

            // A DN that could not be read comes back null, and StringBuilder appends it as the
            // text "null".
            nextChain.append(getSubjectDN(iter.next()));
        }

        // The returned string is a copy, so later resets of the shared builder do not change it.
        return nextChain.toString();
    }

    /**
     * Gets the subject DN of the specified certificate.
     * 
     * @param certificate
     *            A certificate which subject DN is to be retrieved.
     * @return The subject DN as a {@code String} or null if the method fails
     *         with an exception.
     */
    private static String getSubjectDN(final Object certificate) {
        try {
            // The certificate is handed through PrivilegedRunner to DISPATCHER with code 0 as its
            // first parameter, and the result is cast to String.
            return (String) PrivilegedRunner.doPrivileged(null, DISPATCHER, 0, certificate);
        } catch (final Exception e) {
            // A failure is logged with its full stack trace and turned into null, so one
            // unreadable certificate does not abort formatting of the chain.
            LOGGER.error(BasicUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * An instance of {@link PrivilegedDispatcher} used for calling
     * <code>getSubjectDN()</code> method of certificates.
     */
    private static final PrivilegedDispatcher DISPATCHER = new PrivilegedActions();

    /**
     * A {@link PrivilegedDispatcher} implementation used for obtaining
     * subject DN of certificates.
     */
    static class PrivilegedActions implements PrivilegedDispatcher {

        /**
         * Flag indicating whether the initialization has already been done.
         */
        private volatile boolean initialized = false;

        /**
         * Caches getSubjectDN method.
         */
        private Method method = null;

        /** Empty array for parameters. */ 
        private static final Object[] NO_PARAMS = new Object[0];

        /**
         * {@inheritDoc}
         */
        public final Object dispatchPrivileged(final int code, final Object certificate, final Object arg2,
                final Object arg3, final Object arg4) {
            // Only the certificate is used; the code and the remaining parameters are ignored.

            // The lookup runs once per dispatcher instance, and initialized is set even when it
            // fails, so a failed lookup is never retried and every later call returns null.
            if (!this.initialized) {
                /*
                 * Try to get X509Certificate class and its getSubjectDN method
                 * reflectively; on failure the method stays null.
                 */
                try {
                    // Class.forName resolves the class at run time, and getDeclaredMethod finds
                    // the no-argument getSubjectDN on it.
                    final Class<?> x509CertificateClass = Class.forName("java.security.cert.X509Certificate");
                    this.method = x509CertificateClass.getDeclaredMethod("getSubjectDN");
                } catch (Throwable t) { // NOSONAR
                    // empty catch block
                }
                this.initialized = true;
            }

            // method stays null when the reflective lookup failed.
            if (this.method != null) {
                try {
                    // Any failure, such as an argument that is not an X509Certificate or a null
                    // principal, is caught and falls through to return null.
                    final Principal principal = (Principal) this.method.invoke(certificate, NO_PARAMS);
                    return principal.toString();
                } catch (final Throwable t) { // NOSONAR
                    // Empty catch block.
                }
            }

            // null means no DN could be obtained for this certificate.
            return null;
        }
    }
}
