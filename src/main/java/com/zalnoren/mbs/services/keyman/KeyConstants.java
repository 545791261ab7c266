package com.zalnoren.mbs.services.keyman;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines some utility {@link KeyEntry} values, that could be used
 * by {@link KeyAdmin} clients.
 *
 * {@link KeyEntry} parameters could be used by {@link KeyAdmin} clients to pass
 * a hint about the desired {@link KeyEntry}, to request or renew {@link KeyEntry}.
 * Each algorithm defines an algorithm identifier {@code AlgId}.
 * 
 */
@ProviderType
public interface KeyConstants {

	/**
	 * An optional {@link KeyEntry} parameter. Specifies the Subject RFC 2252 {@code LdapName}.
	 * It does not need to be the same as the requestor's signer certificate Subject name. 
	 */
	public static final String PARAMETER_SUBJECT = "subject";

	/**
	 * An optional {@link KeyEntry} parameter. Allows the selection of cryptographic key algorithm. 
	 * It requires a String object as value.  
	 */
	public static final String PARAMETER_KEY_ALGORITHM = "key.algorithm";

	/**
	 * An optional {@link KeyEntry} parameter. Allows the selection of cryptographic key size. 
	 * It requires an Integer object as value.  
	 */
	public static final String PARAMETER_KEY_SIZE = "key.size";


	/**
	 * An optional {@link KeyEntry} parameter. Specifies whether the certificate is self-signed.
	 */
	public static final String PARAMETER_KEY_SELF_SIGNED = "key.selfSigned";


	/**
	 * An optional {@link KeyEntry} parameter. Allows the selection of certificate serial number.
	 * It requires an BigInteger object as value.  
	 */
	public static final String PARAMETER_CERTIFICATE_SERIAL = "certificate.serial";


	/**
	 * An optional {@link KeyEntry} parameter. Specifies the certificate validity.
	 * It requires a Long object as value.  
	 */
	public static final String PARAMETER_CERTIFICATE_VALIDITY = "certificate.validity";

	/**
	 * An optional {@link KeyEntry} parameter. Allows the selection of certificate signature algorithm. 
	 * It requires a String object as value.  
	 */
	public static final String PARAMETER_CERTIFICATE_SIGNATURE_ALGORITHM = "certificate.signatureAlgorithm";

	/**
	 * Used as topic for {@code com.zalnoren.mbs.services.keyman.KeyEvent}.
	 * Specifies a time when an existing {@link com.zalnoren.mbs.services.keyman.KeyEntry} status is changed.
	 */
	public static final String TOPIC_STATUS_CHANGED = "com/zalnoren/mbs/services/keyman/KeyEvent/STATUS_CHANGED";

	/**
	 * Used to retrieve the key entry alias related to the changed {@link com.zalnoren.mbs.services.keyman.KeyEntry}, 
	 * within an {@code com.zalnoren.mbs.services.keyman.KeyEvent}.
	 */
	public static final String EVENT_PROPERTY_ALIAS = "alias";

	/**
	 * Used to retrieve the new status of an existing {@link com.zalnoren.mbs.services.keyman.KeyEntry},
	 * within an {@code com.zalnoren.mbs.services.keyman.KeyEvent}.
	 */
	public static final String EVENT_PROPERTY_STATUS = "status";

}
