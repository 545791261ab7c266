/**
 * Declares semantic version 3.3.1 for the parser package's OSGi export.
 */
@Version("3.3.1")
package com.zalnoren.util.parser;

import org.osgi.annotation.versioning.Version;
