// Stand-in for the application server's list of one kind of request, with a context per application.
package com.e1c.g5rt.server.appengine.context;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RequestsList {
    private final Map<G5ApplicationId, ApplicationContext> contexts = new ConcurrentHashMap<>();

    public abstract RequestKind getRequests();

    /**
     * Opens the application's request context, as the server does when the application starts.
     */
    public ApplicationContext open(G5ApplicationId applicationId) {
        return contexts.computeIfAbsent(applicationId, id -> new ApplicationContext());
    }

    /**
     * @return the application's context, or null when it was not opened
     */
    public ApplicationContext getRegistrar(G5ApplicationId applicationId) {
        return contexts.get(applicationId);
    }

    /**
     * @return the application's context, or null when it was not opened
     */
    public ApplicationContext getContext(G5ApplicationId applicationId) {
        return contexts.get(applicationId);
    }
}
