/**
 * Declares semantic version 1.0.1 for the misc package's OSGi export.
 */
@Version("1.0.1")
package com.zalnoren.util.misc;

import org.osgi.annotation.versioning.Version;
