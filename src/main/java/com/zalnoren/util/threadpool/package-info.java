/**
 * Semantic version of the exported threadpool package, used for OSGi wiring.
 */
@Version("2.1.1")
package com.zalnoren.util.threadpool;

import org.osgi.annotation.versioning.Version;
