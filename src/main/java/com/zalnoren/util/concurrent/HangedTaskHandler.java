package com.zalnoren.util.concurrent;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Handles calls from AsyncUtil about hanged tasks.
 */
@ConsumerType
public interface HangedTaskHandler {
    /**
     * @param task hanged task whose execution has been cancelled
     */
    void hanged(Runnable task);
}
