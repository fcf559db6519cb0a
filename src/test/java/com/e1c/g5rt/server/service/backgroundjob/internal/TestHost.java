/*
 * Builds one Spring context that holds the module's configuration, request list, balanced
 * executor, lifecycle manager and lifecycle provider next to a runtime registry, a settings
 * service and a job future factory, then starts the lifecycle manager. Tests reach beans through
 * bean, use runtime and settings directly to define functions and save settings, and call
 * startApplication to get an application ready for jobs. close stops the lifecycle manager before
 * closing the context. Outcome turns each lifecycle callback into a string the tests compare.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.appengine.application.server.rapi.RapiApplicationRegistry;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.backgroundjob.standalone.IBackgroundJobFutureFactory;
import com.e1c.g5rt.backgroundjob.standalone.StandaloneBackgroundJobServiceFacade;
import com.e1c.g5rt.server.appengine.context.ContextFactory;
import com.e1c.g5rt.server.appmanager.system.ApplicationSettingsService;
import com.e1c.g5rt.server.service.backgroundjob.internal.application.lifecycle.BackgroundJobLifecycleProvider;
import com.e1c.g5rt.server.service.backgroundjob.internal.load.balance.BalancedExecutorService;

import java.time.ZoneId;
import java.util.Locale;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plays the server's part in the tests: the module's beans and the stand-in host beans in one
 * Spring context, with the lifecycle manager started.
 */
public final class TestHost implements AutoCloseable {
    /**
     * The public final fields let tests define functions on runtime and save settings on settings
     * after construction; the constructor registers these same instances as beans.
     */
    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    public final RapiApplicationRegistry runtime = new RapiApplicationRegistry();
    public final ApplicationSettingsService settings = new ApplicationSettingsService();

    public TestHost() {
        context.registerBean(ContextFactory.class);
        context.registerBean(RapiApplicationRegistry.class, () -> runtime);
        context.registerBean(ApplicationSettingsService.class, () -> settings);
        // JobFuture::new serves as the factory the module calls to build each job future.
        context.registerBean(IBackgroundJobFutureFactory.class, () -> StandaloneBackgroundJobServiceFacade.JobFuture::new);
        // Component scanning does not see the module's packages on the module path.
        context.register(BackgroundJobConfiguration.class, BackgroundJobRequestsList.class, BalancedExecutorService.class,
                StandaloneBackgroundJobServiceLifecycleManager.class, BackgroundJobLifecycleProvider.class);
        // refresh must follow every registration, and the manager can be started only on the
        // refreshed bean.
        context.refresh();
        context.getBean(StandaloneBackgroundJobServiceLifecycleManager.class).start();
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * Passing available as false builds settings that the start action refuses; the connection
     * string is "db/" plus the name.
     */
    public ApplicationSettings saveSettings(String app, DatabaseType type, boolean available) {
        var appSettings = new ApplicationSettings(new G5ApplicationId(app), new DatabaseSettings("db/" + app, type),
                ZoneId.of("UTC"), Locale.ENGLISH, false, available);
        settings.settingsRepository().saveSettings(appSettings);
        return appSettings;
    }

    /**
     * Saves the settings, opens the request context and performs the start action.
     */
    public G5ApplicationId startApplication(String app, DatabaseType type) {
        G5ApplicationId id = saveSettings(app, type, true).applicationId();
        // The request context is opened before start, because planning a job without it throws
        // IllegalStateException.
        bean(BackgroundJobRequestsList.class).open(id);
        Outcome outcome = new Outcome();
        bean(BackgroundJobLifecycleProvider.class).start().perform(id, outcome);
        // Any other result, including null when perform never called back, is thrown with the
        // recorded text as its message.
        if (!"completed".equals(outcome.result)) {
            throw new IllegalStateException(outcome.result);
        }
        return id;
    }

    @Override
    public void close() {
        // The lifecycle manager is stopped before the context closes; the first service test
        // checks that the executor has terminated afterwards.
        context.getBean(StandaloneBackgroundJobServiceLifecycleManager.class).stop();
        context.close();
    }

    /**
     * Records how a lifecycle action or its preconditions ended.
     */
    public static final class Outcome implements IAppLifecycleActionObserver, IAppLifecycleActionPreconditionsObserver {
        /**
         * volatile because an action can call back on a different thread from the one that reads
         * result, as in the stop test.
         */
        public volatile String result;

        @Override
        public void completed() {
            // Each callback overwrites result, so one Outcome can be reused and holds only the
            // last callback's text.
            result = "completed";
        }

        @Override
        public void failed(LifecycleActionException exception) {
            result = "failed: " + exception.getMessage();
        }

        @Override
        public void preconditionsMet() {
            result = "met";
        }

        @Override
        public void preconditionsFailed(LifecycleActionException exception) {
            result = "preconditions failed: " + exception.getMessage();
        }
    }
}
