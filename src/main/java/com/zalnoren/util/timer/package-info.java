/**
 * Semantic version of the exported timer package, used for OSGi wiring.
 */
@Version("2.1.1")
package com.zalnoren.util.timer;

import org.osgi.annotation.versioning.Version;
