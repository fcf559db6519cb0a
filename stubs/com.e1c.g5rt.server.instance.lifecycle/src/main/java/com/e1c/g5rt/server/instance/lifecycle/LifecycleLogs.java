// Stand-in for the application server's lifecycle log; both names are used.
package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LifecycleLogs {
    public static final Logger LOGGER = LoggerFactory.getLogger("Lifecycle");
    public static final Logger LOG = LOGGER;

    private LifecycleLogs() {
    }
}
