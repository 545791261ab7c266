/*
 * Describes a stored private key together with its certificate chain, alias, creation date and
 * lifecycle status. KeyAdmin hands out these entries from getEntry, requestEntry and renewEntry,
 * and clients read the key material from them. Status changes of an entry are announced under the
 * KeyConstants status-changed topic, whose event properties carry the alias and the new status.
 */
package com.zalnoren.mbs.services.keyman;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines an object that provides a representation of a private key and the
 * corresponding certificate chain.
 */
@ProviderType
public interface KeyEntry {

	/**
	 * Lifecycle states returned by getStatus. REQUESTING and REMOVING mark an operation that is
	 * still in progress, while VALID, EXPIRED, REVOKED and INVALID describe the state of an entry
	 * that has been created. MISSING is what KeyAdmin.getEntry reports for an alias whose key or
	 * certificate does not exist.
	 */
	public enum Status {
		/**  The corresponding information is missing/unknown.  */
		MISSING,
		/** The {@code KeyEntry} is being evaluated/requested.  */
		REQUESTING,
		/**  The corresponding information is valid.  */
		VALID,
		/**  The corresponding information could not be recreated.  */
		INVALID,
		/**  The corresponding information has expired.  */
		EXPIRED,
		/**  The corresponding information has been revoked.  */
		REVOKED,
		/**  The corresponding {@code KeyEntry} is being removed.  */
		REMOVING
	}

	/**
	 * Retrieves the current status of the {@code KeyEntry}.
	 * 
	 * @return the status of this {@code KeyEntry}.
	 */
	public KeyEntry.Status getStatus();

	/**
	 * Retrieves the unique  key entry alias.
	 * @return a non null reference to a String instance.
	 */
	public String getAlias();

	/**
	 * Retrieves X.509 compliant certificate related to the specific {@code KeyEntry}.
	 * @return a valid X.509 compliant {@code Certificate} instance.
	 */
	public Certificate getCertificate();

	/**
	 * Retrieves X.509 compliant {@code Certificate} chain, related to the  {@code KeyEntry}.
	 * All {@code java.security.cert.Certificate} objects in the chain should be X.509
	 * type {@code Certificates}.
	 * 
	 * @return a non null list of {@code Certificate} instances. When a self-signed
	 *         certificate is used, and no intermediate certification authorities
	 *         are used, the chain has only a single certificate.
	 */
	public List<Certificate> getCertificateChain();

	/**
	 * Retrieves {@code KeyEntry} CreationDate. 
	 * 
	 * @return the creation date of this {@code KeyEntry}.
	 */
	public long getCreationDate();

	/**
	 * Retrieves the active instance private key related to a specific {@code KeyEntry}.
	 * 
	 * @return the unique {@code KeyEntry} private key.
	 */
	public PrivateKey getPrivateKey();
}
