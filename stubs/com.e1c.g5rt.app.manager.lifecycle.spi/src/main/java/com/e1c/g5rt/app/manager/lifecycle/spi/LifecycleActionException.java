// Stand-in for the application server's failure of a lifecycle action.
package com.e1c.g5rt.app.manager.lifecycle.spi;

import java.util.function.Supplier;

public class LifecycleActionException extends Exception {
    public LifecycleActionException(Supplier<String> message) {
        super(message.get());
    }

    public LifecycleActionException(Supplier<String> message, Throwable cause) {
        super(message.get(), cause);
    }
}
