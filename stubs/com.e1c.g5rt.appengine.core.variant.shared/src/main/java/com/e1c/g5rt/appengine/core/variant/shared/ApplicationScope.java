// Stand-in for the application server's application scope: the application a thread works for.
package com.e1c.g5rt.appengine.core.variant.shared;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.common.Closeable;

public final class ApplicationScope {
    private static final ThreadLocal<G5ApplicationId> CURRENT = new ThreadLocal<>();

    private ApplicationScope() {
    }

    /**
     * Makes the application the thread's current one until the returned scope is closed; then the
     * previous one is current again.
     */
    public static Closeable enter(G5ApplicationId applicationId) {
        G5ApplicationId previous = CURRENT.get();
        CURRENT.set(applicationId);
        return () -> CURRENT.set(previous);
    }

    public static G5ApplicationId current() {
        return CURRENT.get();
    }
}
