/**
 * Semantic version of the exported xml package, used for OSGi wiring.
 */
@Version("3.0.3")
package com.zalnoren.util.xml;

import org.osgi.annotation.versioning.Version;
