/*
 * Tests the background job service end to end through TestHost. They cover four things: closing
 * the host terminates the executor; jobs run with their requests registered in the application's
 * request context and with the application's database, principal and scope; planning fails for an
 * application whose request context was never opened; and cancelling a running job by id cancels
 * its future and hands that future to the completion callback. Each test opens a fresh host in
 * try-with-resources, so the executor is stopped even when an assertion fails, and the 20-second
 * class timeout bounds tests that block on latches.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.stream.Collectors.toSet;

import com.e1c.g5.runtime.core.context.rapi.ExecutionContext;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.appengine.core.variant.shared.ApplicationScope;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.server.appengine.context.ApplicationContext;
import com.e1c.g5rt.server.appengine.context.ApplicationContext.ApplicationContextEntry;
import com.e1c.g5rt.server.service.backgroundjob.internal.application.lifecycle.BackgroundJobLifecycleProvider;
import com.e1c.g5rt.server.service.backgroundjob.internal.load.balance.BalancedExecutorService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class BackgroundJobServiceTest {

    @Test
    void contextStartsAndLifecycleManagerStopsTheExecutor() {
        // The executor is captured inside the try and checked after it, so isTerminated sees the
        // state left by TestHost.close.
        BalancedExecutorService executor;
        try (TestHost host = new TestHost()) {
            executor = host.bean(BalancedExecutorService.class);
        }
        assertTrue(executor.isTerminated());
    }

    @Test
    void twoJobsRunWithTheirRequestsRegisteredWhileTheyRun() throws Exception {
        try (TestHost host = new TestHost()) {
            G5ApplicationId app = host.startApplication("shop", DatabaseType.FILE);
            ApplicationContext requests = host.bean(BackgroundJobRequestsList.class).getContext(app);
            // started counts both jobs entering the function, and release holds them inside it so
            // the request entries can be inspected while both run.
            CountDownLatch started = new CountDownLatch(2);
            CountDownLatch release = new CountDownLatch(1);
            Map<String, ExecutionContext> contexts = new ConcurrentHashMap<>();
            Set<G5ApplicationId> scopes = ConcurrentHashMap.newKeySet();
            // Records the scope and context each job sees, then blocks until release.
            host.runtime.define("double", (context, params) -> {
                scopes.add(ApplicationScope.current());
                contexts.put(context.requestId(), context);
                started.countDown();
                release.await();
                return (Integer) params.value() * 2;
            });
            ApplicationSettingsFacade facade = host.bean(ApplicationSettingsFacade.class);

            IBackgroundJob first = facade.executeBackgroundJobAsync(app, "double", new JobParams(20));
            IBackgroundJob second = facade.executeBackgroundJobAsync(app, "double", new JobParams(21));
            // Waiting for both starts ensures both requests are registered before getEntries is
            // read.
            started.await();
            List<ApplicationContextEntry> entries = requests.getEntries();
            // The entries' requests must match exactly the request ids the running jobs saw in
            // their contexts.
            assertEquals(contexts.keySet(), entries.stream().map(ApplicationContextEntry::getRequest).collect(toSet()));
            assertTrue(entries.stream().allMatch(ApplicationContextEntry::isStarted));
            release.countDown();

            // The doubled parameters are 20*2=40 and 21*2=42, one for each job.
            assertEquals(40, first.get().value());
            assertEquals(42, second.get().value());
            // The request context is awaited before the per-job checks below.
            requests.awaitStop();
            assertEquals(Set.of(app), scopes);
            for (ExecutionContext context : contexts.values()) {
                // The connection string comes from saveSettings, "db/" plus the application name.
                assertEquals("db/shop", context.database().connectionString());
                assertEquals("system", context.principal().getName());
                assertEquals(app, context.application().applicationId());
            }
        }
    }

    @Test
    void jobOfApplicationWithoutRequestContextFailsAtPlanning() {
        try (TestHost host = new TestHost()) {
            // Settings are saved as available, but the request list is never opened for this
            // application; the start outcome is not checked.
            G5ApplicationId unopened = host.saveSettings("unopened", DatabaseType.FILE, true).applicationId();
            host.bean(BackgroundJobLifecycleProvider.class).start().perform(unopened, new TestHost.Outcome());
            IllegalStateException failure = assertThrows(IllegalStateException.class,
                    () -> host.bean(ApplicationSettingsFacade.class).executeBackgroundJobAsync(unopened, "any", null));
            // The message is matched exactly.
            assertEquals("Application G5Requests Registrar must not be null", failure.getMessage());
        }
    }

    @Test
    void cancelledJobDoesNotCompleteNormally() throws Exception {
        try (TestHost host = new TestHost()) {
            G5ApplicationId app = host.startApplication("shop", DatabaseType.POSTGRESQL);
            CountDownLatch started = new CountDownLatch(1);
            host.runtime.define("forever", (context, params) -> {
                started.countDown();
                // This latch is never counted down, so the function can only leave by being
                // interrupted.
                new CountDownLatch(1).await();
                return null;
            });
            ApplicationSettingsFacade facade = host.bean(ApplicationSettingsFacade.class);
            // The caller supplies the id, so the same id can later cancel the job.
            BackgroundJobId id = new BackgroundJobId(app, "job-1");
            AtomicReference<IBackgroundJobFuture> completed = new AtomicReference<>();
            // completed::set records whatever future reaches the completion callback, which lets
            // the test check that cancellation reaches it.
            IBackgroundJobFuture future = facade.executeBackgroundJobAsync(id, "forever", null, () -> null,
                    completed::set, true);
            started.await();

            // cancelBackgroundJob returns the very future it cancelled, and null for an id that
            // has no job.
            assertSame(future, facade.cancelBackgroundJob(id));
            assertTrue(future.isCancelled());
            assertSame(future, completed.get());
            assertNull(facade.cancelBackgroundJob(new BackgroundJobId(app, "unknown")));
        }
    }
}
