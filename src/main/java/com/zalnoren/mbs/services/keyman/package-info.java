/**
 * Declares the version under which the keyman API package is exported.
 */
@Version("1.2.6")
package com.zalnoren.mbs.services.keyman;

import org.osgi.annotation.versioning.Version;
