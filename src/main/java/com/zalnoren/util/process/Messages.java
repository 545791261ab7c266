/*
 * Holds this package's message constants and, in a static block, has NLS.initializeMessages fill
 * them from the resource bundle named by BUNDLE_NAME.
 */
package com.zalnoren.util.process;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Localized messages of this package.
 *
 * @deprecated
 */
@Deprecated
public final class Messages extends NLS {

    public static final String BUNDLE_NAME = "com.zalnoren.util.process.messages";
    public static final String LOCALE = "";

    /*Messages:*/
    public static String NOT_ALLOWED = "not allowed";

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    // This class cannot be instantiated
    private Messages() { }
}
