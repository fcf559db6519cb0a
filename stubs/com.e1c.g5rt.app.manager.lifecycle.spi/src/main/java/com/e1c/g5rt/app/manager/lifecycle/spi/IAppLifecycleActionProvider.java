// Stand-in for the application server's provider of one component's application lifecycle actions.
package com.e1c.g5rt.app.manager.lifecycle.spi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public interface IAppLifecycleActionProvider {
    IStartAction start();

    IStopAction stop();

    IStopFastAction stopFast();

    IDeleteAction delete();

    interface IStartAction {
        LifecycleComponent getComponent();

        void checkPreconditions(G5ApplicationId appId, IAppLifecycleActionPreconditionsObserver observer);

        void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer);
    }

    interface IStopAction {
        LifecycleComponent getComponent();

        void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer);
    }

    interface IStopFastAction {
        LifecycleComponent getComponent();

        void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer);
    }

    interface IDeleteAction {
        void perform(G5ApplicationId appId, IAppLifecycleActionObserver observer);
    }
}
