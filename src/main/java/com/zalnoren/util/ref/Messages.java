/*
 * Defines the message texts Log and ManagedLog use as constants and, when the class loads, hands
 * it to NLS with BUNDLE_NAME.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Messages class. This class is used to get NLS messages according to given tags - constants.
 *
 * @deprecated
 */
@Deprecated
final public class Messages extends NLS {
/** 
 * The name of the bundle for which we want to use messages. 
 * The name of the bundle is fully classified package name. 
 * According to this name the system will find messages.properties file 
 * containing NLS messages. 
 */
public static final String BUNDLE_NAME = "com.zalnoren.util.ref.messages";
/**
 * Locale for which the needed messages.properties file will be used. 
 * If this member is not set, the system will use the current locale of 
 * the machine where the program is running.
 */
public static final String LOCALE = ""; // if locale is not set, the system will find it based on the current one

// messages and keys from these messages
public static final String WARN_MEASUREMENT_STATE = "Parallel/recursive measurement for {0} ignored!";

public static final String ERROR_INIT_LISTENER = "Error initializing listener!";

public static final String RECURSIVE_CALL_DETECTED = "Recursive call detected! Try using the Timer service for periodic timers.";

/**
 * Thrown by ManagedLog.init for mapping keys outside 0..32.
 */
public static final String WRONG_KEYS_MAPPING = "There are wrong keys in the mapping";

/**
 * Display name when a module key has no mapping entry or the lookup fails.
 */
public static final String UNKNOWN = "UNKNOWN";

/**
 * Passed to error() as it is, so the tags are part of the text.
 */
public static final String CANNOT_UPDATE_PROPERTIES = "[PUtil][ManagedLog] Cannot update the properties!";												

static {	
	// Runs once, when the class is first used.
	NLS.initializeMessages(BUNDLE_NAME, Messages.class);
}

/**
 * Only static members, so no instances.
 */
private Messages() {
}
}
