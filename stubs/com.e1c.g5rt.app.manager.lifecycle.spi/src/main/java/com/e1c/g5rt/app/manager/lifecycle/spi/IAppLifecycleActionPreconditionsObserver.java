// Stand-in for the application server's observer of a lifecycle action's preconditions.
package com.e1c.g5rt.app.manager.lifecycle.spi;

public interface IAppLifecycleActionPreconditionsObserver {
    void preconditionsMet();

    void preconditionsFailed(LifecycleActionException exception);
}
