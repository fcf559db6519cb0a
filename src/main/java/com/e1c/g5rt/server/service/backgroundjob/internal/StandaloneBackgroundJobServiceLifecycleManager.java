/*
 * Starts and stops the standalone background job service within the application engine's init
 * lifecycle group. On activation it builds a planner and hands it, with the balanced executor, to
 * the settings facade. Plan registers a fresh request id with the application's registrar. Execute
 * builds an execution context from the stored settings, marks the request started and runs the job
 * through the registry's job runner, and finish unregisters the id. These calls share state only
 * through the ServerPlannedBackgroundJob that plan returns, and on deactivation the executor is
 * shut down, forcibly after five seconds.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5.runtime.core.context.rapi.DatabaseContext;
import com.e1c.g5.runtime.core.context.rapi.ExecutionContext;
import com.e1c.g5.runtime.core.context.rapi.ParentContext;
import com.e1c.g5.runtime.core.context.rapi.RuntimeApplicationContext;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.application.server.rapi.RapiApplicationRegistry;
import com.e1c.g5rt.appengine.core.backgroundjob.cspi.BackgroundJobPlanner;
import com.e1c.g5rt.appengine.core.backgroundjob.cspi.BackgroundJobPlanner.PlannedBackgroundJob;
import com.e1c.g5rt.appengine.core.variant.shared.ApplicationScope;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.BuiltinPrincipals;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;
import com.e1c.g5rt.server.appengine.context.ApplicationContext;
import com.e1c.g5rt.server.appengine.context.ContextFactory;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogs;
import com.e1c.g5rt.server.service.backgroundjob.internal.load.balance.BalancedExecutorService;
import com.e1c.g5rt.utils.common.Closeable;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("BackgroundJob.StandaloneBackgroundJobServiceLifecycleManager")
final class StandaloneBackgroundJobServiceLifecycleManager {

    private static final Logger log =
            LoggerFactory.getLogger(StandaloneBackgroundJobServiceLifecycleManager.class);

    private final ApplicationSettingsFacade serviceFacade;
    private final ContextFactory contextFactory;
    private final BackgroundJobRequestsList requestsList;
    private final BalancedExecutorService executor;
    /**
     * Injected as a Provider, so the registry is looked up when start runs rather than when this
     * component is constructed.
     */
    @Autowired
    private Provider<RapiApplicationRegistry> applicationServiceProvider;

    @Autowired
    StandaloneBackgroundJobServiceLifecycleManager(ApplicationSettingsFacade serviceFacade,
                                                   BalancedExecutorService executor, ContextFactory contextFactory,
                                                   BackgroundJobRequestsList requestsList) {
        this.serviceFacade = serviceFacade;
        this.executor = executor;
        this.contextFactory = contextFactory;
        this.requestsList = requestsList;
    }

    @Activate
    @LifecycleGroup("AppEngine-Init")
    void start() {
        // Fetched once; the planner below captures this instance for every job it runs.
        RapiApplicationRegistry rapiApp = applicationServiceProvider.get();
        BackgroundJobPlanner planner =
                new BackgroundJobPlanner() {

                    @Override
                    public JobResult execute(PlannedBackgroundJob pb, ParentContext parentContext, String name,
                                             JobParams parameters, OperationContextId operationContextId) {
                        // cast throws IllegalArgumentException for null and for any planned job
                        // that plan below did not create.
                        ServerPlannedBackgroundJob sbj = ServerPlannedBackgroundJob.cast(pb);
                        // Every step runs inside the job's application scope, which
                        // try-with-resources closes even when the job throws.
                        try (Closeable scope = ApplicationScope.enter(sbj.applicationId)) {
                            log.trace("Background Job execution started {}", pb);
                            // The context is built before the request is marked started, so a
                            // failure here, such as missing settings, throws before startRequest
                            // is reached.
                            ExecutionContext executionContext =
                                    StandaloneBackgroundJobServiceLifecycleManager.this.createExecutionContext(
                                            sbj.applicationId, sbj.g5RequestId, parentContext, operationContextId);
                            sbj.requestRegistrar.startRequest(sbj.g5RequestId);
                            return rapiApp.getJobRunner().runJob(executionContext, name, parameters);
                        }
                    }

                    @Override
                    @Nonnull
                    public PlannedBackgroundJob plan(G5ApplicationId applicationId, String jobKey) {
                        // A null id is rejected before any scope is entered or request id is
                        // created.
                        if (applicationId == null) {
                            throw new IllegalArgumentException("applicationId must not be null");
                        }
                        try (Closeable scope = ApplicationScope.enter(applicationId)) {
                            // Each plan call makes a new request id, so planning the same job key
                            // twice gives two planned jobs that are not equal.
                            String g5RequestId = contextFactory.newRequestId();
                            log.trace("Plan background job future requestId={}", g5RequestId);
                            ApplicationContext registrar = requestsList.getRegistrar(applicationId);
                            // The application must already have a registrar in the request list;
                            // otherwise checkState throws IllegalStateException and nothing is
                            // registered.
                            Preconditions.checkState(registrar != null,
                                    "Application G5Requests Registrar must not be null");
                            // Registered here and unregistered in finish. The registrar is stored
                            // in the planned job so that finish uses the same one.
                            registrar.registerRequest(g5RequestId);
                            return new ServerPlannedBackgroundJob(applicationId, g5RequestId, jobKey,
                                    registrar);
                        }
                    }

                    @Override
                    public void finish(PlannedBackgroundJob pb) {
                        ServerPlannedBackgroundJob sbj = ServerPlannedBackgroundJob.cast(pb);
                        try (Closeable scope = ApplicationScope.enter(sbj.applicationId)) {
                            log.trace("Background job finished {}", pb);
                            sbj.requestRegistrar.unregisterRequest(sbj.g5RequestId);
                        }
                    }
                };
        LifecycleLogs.LOGGER.debug("Starting background job executor.");
        serviceFacade.start(planner, executor);
        LifecycleLogs.LOGGER.debug("Background job executor has been started.");
    }

    @Deactivate
    @LifecycleGroup("AppEngine-Init")
    void stop() {
        // shutdown stops new tasks from being accepted while running ones continue; the timed wait
        // below bounds how long stop blocks.
        executor.shutdown();
        LifecycleLogs.LOGGER.debug("Background job executor has been shut down.");

        try {
            // awaitTermination returns false if tasks are still running after five seconds, and
            // shutdownNow is then called to force the stop.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                LifecycleLogs.LOGGER.debug("Failed to await the background job executor termination in 5 seconds.");

                executor.shutdownNow();

                LifecycleLogs.LOGGER.debug("Background job executor has been forced to shut down.");
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();

            LifecycleLogs.LOGGER.debug("Background job executor has been forced to shut down.");

            // Restores the interrupt flag that the caught exception cleared, so the thread that
            // called stop still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Nonnull
    private ExecutionContext createExecutionContext(G5ApplicationId applicationId, String g5RequestId,
                                              ParentContext parentContext, OperationContextId operationContextId) {

        // Taken before the settings lookup and context creation, so the recorded request start
        // includes that setup time.
        Instant requestStart = Instant.now();

        // Throws IllegalStateException if no settings were put for this application.
        ApplicationSettings settings = serviceFacade.getSettings(applicationId);
        // The database context is keyed by the settings' own application id in serialized form and
        // uses the connection string from the settings' database part.
        DatabaseContext dbContext = contextFactory.createDatabaseContext(settings.applicationId().serializeToString(),
                settings.database().connectionString());
        RuntimeApplicationContext appContext = contextFactory.getApplicationContext(settings.applicationId());

        // Background jobs run as the built-in system principal with an empty list argument. Time
        // zone, locale and development mode all come from the application settings.
        return contextFactory.createExecutionContext(appContext, g5RequestId, requestStart, dbContext,
                BuiltinPrincipals.system(), operationContextId, settings.timeZone(),
                settings.defaultLocale(), Collections.emptyList(), settings.isDevelopmentMode(),
                parentContext);
    }

    /**
     * Carries what execute and finish need from plan: the application, the request id registered
     * for it, the job key and the registrar holding the request. The constructor rejects a null
     * application id or registrar, and a null or empty request id or job key, with
     * IllegalArgumentException.
     */
    private static final class ServerPlannedBackgroundJob implements PlannedBackgroundJob {

        private final G5ApplicationId applicationId;

        private final String g5RequestId;

        private final String jobKey;

        private final ApplicationContext requestRegistrar;

        private ServerPlannedBackgroundJob(G5ApplicationId applicationId, String g5RequestId, String jobKey,
                                           ApplicationContext requestRegistrar) {

            if (applicationId == null) {
                throw new IllegalArgumentException("applicationId must not be null");
            }

            if (g5RequestId == null || g5RequestId.isEmpty()) {
                throw new IllegalArgumentException("g5requestId must not be null or empty");
            }

            if (jobKey == null || jobKey.isEmpty()) {
                throw new IllegalArgumentException("job key must not be null or empty");
            }

            if (requestRegistrar == null) {
                throw new IllegalArgumentException("requestRegistrar must not be null");
            }

            this.applicationId = applicationId;
            this.g5RequestId = g5RequestId;
            this.jobKey = jobKey;
            this.requestRegistrar = requestRegistrar;
        }

        @Nonnull
        private static ServerPlannedBackgroundJob cast(PlannedBackgroundJob pb) {

            if (pb == null) {
                throw new IllegalArgumentException("planned must not be null");
            }

            // Any other implementation is rejected because execute and finish read fields that
            // only this class has.
            if (!(pb instanceof ServerPlannedBackgroundJob)) {
                throw new IllegalArgumentException(
                        "Unknown implementation of PlannedBackgroundJob: " + pb);
            }

            return (ServerPlannedBackgroundJob) pb;
        }

        @Override
        public boolean equals(Object pb) {
            if (this == pb) {
                return true;
            }
            // Compares exact classes; since the class is final, this matches an instanceof check.
            if (pb == null || getClass() != pb.getClass()) {
                return false;
            }

            ServerPlannedBackgroundJob that = (ServerPlannedBackgroundJob) pb;

            return applicationId.equals(that.applicationId)
                    && g5RequestId.equals(that.g5RequestId)
                    && jobKey.equals(that.jobKey)
                    && requestRegistrar.equals(that.requestRegistrar);
        }

        @Override
        public int hashCode() {
            // Combines the four hashes with multiplier 31. If each hash were 1, the result would
            // go 32, 993, 30784, 954305. Larger values wrap silently on int overflow.
            int result = 31 + applicationId.hashCode();
            result = 31 * result + g5RequestId.hashCode();
            result = 31 * result + jobKey.hashCode();
            result = 31 * result + requestRegistrar.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Shows only the application id and request id; the job key and registrar are left
            // out.
            return "ServerPlannedBackgroundJob ["
                    + "applicationId=[" + applicationId + "], "
                    + "g5requestId=[" + g5RequestId + "]"
                    + "]";
        }

        @Override
        public String getJobKey() {
            return this.jobKey;
        }

    }

}
