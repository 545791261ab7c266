/**
 * Declares the semantic version under which OSGi exports this package.
 */
@Version("2.4.1")
package com.zalnoren.util.driver;

import org.osgi.annotation.versioning.Version;
