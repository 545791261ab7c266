/*
 * Thread factory shared by AsyncUtil's executors. Each thread comes from the delegate factory if
 * one is set, otherwise from ThreadUtils with the stored name, and creation runs under the stored
 * AccessControlContext. The setters and newThread are synchronized, so a change applies to the
 * next thread created.
 */
package com.zalnoren.util.concurrent;

import com.zalnoren.util.common.ThreadUtils;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;

/**
 * Provides threads and namings according to context.
 */
class TFactory implements ThreadFactory {
    private String name;
    private AccessControlContext context;
    private ThreadFactory delegate;

    TFactory(String name) {
        this.name = name;
    }

    TFactory(ThreadFactory delegate) {
        this.delegate = delegate;
    }

    synchronized void setAccessControlContext(AccessControlContext context) {
        this.context = context;
    }

    synchronized void setName(String name) {
        this.name = name;
    }

    synchronized void setDelegate(ThreadFactory delegate) {
        this.delegate = delegate;
    }

    public synchronized Thread newThread(final Runnable r) {
        return AccessController.doPrivileged(new PrivilegedAction<Thread>() {
            public Thread run() {
                // A delegate takes precedence, so the name is ignored while one is set.
                if (delegate != null) {
                    return delegate.newThread(r);
                } else {
                    return ThreadUtils.createThread(null, r, name);
                }
            }
        }, context);
    }
}
