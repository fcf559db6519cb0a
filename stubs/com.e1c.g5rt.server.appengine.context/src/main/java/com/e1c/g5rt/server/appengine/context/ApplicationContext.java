// Stand-in for the application server's request context of one application.
package com.e1c.g5rt.server.appengine.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApplicationContext {
    private final Map<String, ApplicationContextEntry> entries = new LinkedHashMap<>();

    public synchronized void registerRequest(String requestId) {
        entries.put(requestId, new ApplicationContextEntry(requestId));
    }

    public synchronized void startRequest(String requestId) {
        entries.get(requestId).started = true;
    }

    public synchronized void unregisterRequest(String requestId) {
        entries.remove(requestId);
        notifyAll();
    }

    /**
     * Waits until no request of the application is left.
     */
    public synchronized void awaitStop() throws InterruptedException {
        while (!entries.isEmpty()) {
            wait();
        }
    }

    public synchronized List<ApplicationContextEntry> getEntries() {
        return new ArrayList<>(entries.values());
    }

    public static final class ApplicationContextEntry {
        private final String request;
        private volatile boolean started;

        private ApplicationContextEntry(String request) {
            this.request = request;
        }

        public String getRequest() {
            return request;
        }

        public boolean isStarted() {
            return started;
        }
    }
}
