package com.zalnoren.mbs.services.keyman;

import java.security.KeyException;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * An interface that provides the minimum operations for {@link KeyEntry}
 * administration.
 *
 */
@ProviderType
public interface KeyAdmin {

	/**
	 * Creates a new {@code java.security.KeyStore} object instance in the requestor's bundle
	 * context, based on the provided key entry aliases.
	 * <p>
	 * The requestor bundle has to be in possession of the unique aliases.
	 * @param aliases  the key entries stored in the certificate store.
	 * @return  new instance of the {@code KeyStore} class.
	 */
	public KeyStore createKeyStore(Set<String> aliases);
	 
	
	/**
	 * Returns a set of all the key entries aliases, stored in the underlying key store.
	 * 
	 * @return the aliases of the key entries, stored in the key store
	 * @exception SecurityException if the {@code KeyEntry permission(s)} are missing.
	 */
	public Set<String> getEntryAliases();

	/**
	 * Returns an index to the {@link KeyEntry} stored in the keystore. The
	 * returned {@link KeyEntry} may be used for {@link KeyEntry} lifecycle
	 * management (e.g. renewal, revocation), private keys/certificates
	 * retrieval or {@link KeyEntry} removal. In case the private key or the
	 * certificate do not exist, {@link KeyEntry.Status#MISSING} status is
	 * assigned.
	 * 
	 * @param alias the key entry alias, where the {@link KeyEntry} is stored or a new
	 *            one has to be stored.
	 * @return a non null reference to a {@link KeyEntry} instance, related to
	 *         the provided alias.
	 * @exception SecurityException thrown whenever the {@code KeyEntry permission} is missing.
	 * @exception NullPointerException
	 *                when the alias parameter is null.
	 */
	KeyEntry getEntry(String alias);

	/**
	 * Allows requesting of a new {@link KeyEntry}. When creating a new
	 * {@link KeyEntry}, new cryptographic key pair is generated and the 
	 * corresponding {@code certificate} validated, returned and stored.
	 * <P>
	 * When the requested {@link KeyEntry} already exists, a renew() method
	 * should be invoked to postpone its expiry date.
	 * <p>
	 * The {@link KeyAdmin} client could provide or wait for a {@code Permission}
	 * for a specific {@link KeyEntry}, otherwise a SecurityException to be thrown.
	 * <p>
	 * This method gives a hint about the desired {@link KeyEntry}, through the
	 * use of various parameters. The parameters are optional and only specific
	 * purposes {@link KeyEntry} would need them. According to the provided
	 * KeyEntry parameters, a new {@link KeyEntry} is requested and as a result
	 * a new key pair, a certificate chain and a new {@link KeyEntry} is returned.
	 * {@link KeyEntry} related keys, {@link KeyEntry} specific parameters and a
	 * certificate chain is used to establish trusted communication.
	 * <p>
	 * The following property is required:
	 * <ul>
	 *   <li>{@link KeyConstants#PARAMETER_SUBJECT}</li>
	 * </ul>
	 * 
	 * Where, the following optional parameters could also be provided:
	 * <ul>
	 *   <li>{@link KeyConstants#PARAMETER_KEY_ALGORITHM}</li>
	 *   <li>{@link KeyConstants#PARAMETER_KEY_SIZE}</li>
	 *   <li>{@link KeyConstants#PARAMETER_CERTIFICATE_VALIDITY}</li>
	 *   <li>{@link KeyConstants#PARAMETER_CERTIFICATE_SIGNATURE_ALGORITHM}</li>
	 * </ul>
	 * 
	 * @param alias             the key entry alias, related to the requested {@link KeyEntry}.
	 * @param keyEntryParams    {@link KeyEntry} parameters, if any.
	 * @return    a new {@link KeyEntry}.
	 * @throws java.security.KeyException thrown whenever a 
	 *             incorrect parameter is provided.
	 * @exception SecurityException         thrown if {@code KeyEntry} permission is missing
	 * @exception NullPointerException when an unacceptable argument value is provided.
	 */
	KeyEntry requestEntry(String alias, Map<String, ?> keyEntryParams) throws java.security.KeyException;

	/**
	 * Allows postponing an existing {@link KeyEntry} expiry date, through a certificate
	 * update. It allows to postpone the {@link KeyEntry} expiry date and to refresh.
	 * The operation requires an existing {@link KeyEntry}.
	 * Cryptographically secure keys are generated and a new certificate is
	 * returned and stored, along with Certificate chain and private key.
	 * For that purpose, {@link KeyAdmin} requires a <code>KeyEntry</code> {@code Permission},
	 * otherwise <code>SecurityException</code> to be thrown.
	 * <p>
	 * The {@link KeyEntry} related parameters could be provided to indicate the specific
	 * {@link KeyEntry} properties. Those parameters seek the same type of service,
	 * like the ones used in requestEntry(), but in this case the {@link KeyEntry}
	 * exists and to be updated. So it first allows to lookup and extract the key
	 * storage to be used for the specific purpose and then returns a {@link KeyEntry}.
	 * The {@link KeyEntry} related keys, parameters and a certificate chain is
	 * used to establish trusted communication.
	 * <p>
	 * The following optional parameters could also be provided:
	 * <ul>
	 *   <li>{@link KeyConstants#PARAMETER_KEY_ALGORITHM}</li>
	 *   <li>{@link KeyConstants#PARAMETER_KEY_SIZE}</li>
	 *   <li>{@link KeyConstants#PARAMETER_CERTIFICATE_VALIDITY}</li>
	 *   <li>{@link KeyConstants#PARAMETER_CERTIFICATE_SIGNATURE_ALGORITHM}</li>
	 * </ul>
	 *
	 * @param alias             the key entry alias, of the {@link KeyEntry} to be renewed.
	 * @param keyEntryParams    {@link KeyEntry} renewal parameters. This parameter is optional.
	 * @return a non null {@link KeyEntry} object.
	 * @throws java.security.KeyException whenever a incorrect parameters are provided.
	 * @exception SecurityException if the {@code KeyEntry} permission is missing.
	 * @exception NullPointerException when an unacceptable argument value is provided.
	 */
	public KeyEntry renewEntry(String alias, Map<String, ?> keyEntryParams) throws KeyException;
	
	
	/**
	 * Allows the removal of the certificate, private key and the established trust
	 * related to a specific {@link KeyEntry}. It could be used to asynchronously revoke a
	 * {@link com.zalnoren.mbs.services.keyman.KeyEntry.Status#VALID} certificate.
	 * Consequently, when the same {@link KeyEntry} is requested, <code>requestEntry()</code>
	 * method could be used.
	 * <p>
	 * For the remove operation, the {@code KeyAdmin} client requires a <code>KeyEntry</code> {@code Permission} . 
	 * If such permission is missing a <code>SecurityException</code> is thrown.
	 *
	 * @param alias the key entry alias, of the {@link KeyEntry} to be updated.
	 * @exception SecurityException if the {@code KeyEntry} permission is missing.
	 * @exception NullPointerException when an unacceptable argument value is provided.
	 * @exception KeyException
	 * 	thrown whenever the key entry reference is invalid, private key or certificate are missing.
	 */
	public void removeEntry(String alias) throws KeyException;
}
