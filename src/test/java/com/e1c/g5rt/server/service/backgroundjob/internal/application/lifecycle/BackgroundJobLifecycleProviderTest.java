/*
 * Tests the lifecycle provider's start, stop, stopFast and delete actions through TestHost. Start
 * refuses missing or unavailable settings in both checkPreconditions and perform, and otherwise
 * registers the application with the balanced executor at the file database limit of four. A
 * normal stop refuses new jobs and waits for running ones, while a fast stop interrupts running
 * jobs and drops queued ones. Delete removes the settings, so later jobs fail when run. Latches
 * hold job functions inside their bodies so the stops are observed with work in flight, and the
 * 20-second class timeout ends any test that blocks for good.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal.application.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider.IStartAction;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobsStatistic;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.server.service.backgroundjob.internal.ApplicationSettingsFacade;
import com.e1c.g5rt.server.service.backgroundjob.internal.BackgroundJobRequestsList;
import com.e1c.g5rt.server.service.backgroundjob.internal.TestHost;
import com.e1c.g5rt.server.service.backgroundjob.internal.TestHost.Outcome;
import com.e1c.g5rt.server.service.backgroundjob.internal.load.balance.BalancedExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class BackgroundJobLifecycleProviderTest {

    @Test
    void startFailsForMissingOrUnavailableSettings() {
        try (TestHost host = new TestHost()) {
            IStartAction start = host.bean(BackgroundJobLifecycleProvider.class).start();
            G5ApplicationId missing = new G5ApplicationId("missing");
            G5ApplicationId hidden = host.saveSettings("hidden", DatabaseType.FILE, false).applicationId();
            // One Outcome is reused for all four calls; each call overwrites result.
            Outcome outcome = new Outcome();

            start.checkPreconditions(missing, outcome);
            // The messages include the application name and are matched exactly.
            assertEquals("preconditions failed: Cannot find application missing settings", outcome.result);
            start.perform(missing, outcome);
            assertEquals("failed: Cannot find application missing settings", outcome.result);
            start.checkPreconditions(hidden, outcome);
            assertEquals("preconditions failed: Cannot use unavailable settings for application hidden", outcome.result);
            start.perform(hidden, outcome);
            assertEquals("failed: Cannot use unavailable settings for application hidden", outcome.result);
            // A refused start leaves the application unable to take jobs, so
            // executeBackgroundJobAsync throws.
            assertThrows(IllegalStateException.class,
                    () -> host.bean(ApplicationSettingsFacade.class).executeBackgroundJobAsync(hidden, "any", null));
        }
    }

    @Test
    void startRegistersApplicationAtItsLimitAndEnablesJobs() throws Exception {
        try (TestHost host = new TestHost()) {
            IStartAction start = host.bean(BackgroundJobLifecycleProvider.class).start();
            G5ApplicationId app = host.saveSettings("shop", DatabaseType.FILE, true).applicationId();
            // The request context is opened by hand because this test drives start itself instead
            // of calling startApplication.
            host.bean(BackgroundJobRequestsList.class).open(app);
            host.runtime.define("square", (context, params) -> (Integer) params.value() * (Integer) params.value());
            Outcome outcome = new Outcome();

            start.checkPreconditions(app, outcome);
            assertEquals("met", outcome.result);
            start.perform(app, outcome);
            assertEquals("completed", outcome.result);
            // Only one application is registered, so the first statistic entry is its own; four
            // free permits show the file limit with no job running.
            BackgroundJobsStatistic statistic = host.bean(BalancedExecutorService.class).getStatistic().iterator().next();
            assertEquals(app, statistic.applicationId());
            assertEquals(4, statistic.freePermits());
            // The square of 7 is 49, which shows jobs run once start has completed.
            assertEquals(49, host.bean(ApplicationSettingsFacade.class)
                    .executeBackgroundJobAsync(app, "square", new JobParams(7)).get().value());
        }
    }

    @Test
    void stopWaitsForRunningJobsAndRefusesNewOnes() throws Exception {
        try (TestHost host = new TestHost()) {
            G5ApplicationId app = host.startApplication("shop", DatabaseType.FILE);
            CountDownLatch started = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            host.runtime.define("hold", (context, params) -> {
                started.countDown();
                release.await();
                return "done";
            });
            ApplicationSettingsFacade facade = host.bean(ApplicationSettingsFacade.class);
            IBackgroundJob job = facade.executeBackgroundJobAsync(app, "hold", null);
            started.await();

            Outcome outcome = new Outcome();
            // perform runs on its own thread because a normal stop blocks until the held job ends.
            Thread stopping = new Thread(() -> host.bean(BackgroundJobLifecycleProvider.class).stop().perform(app, outcome));
            stopping.start();
            // Spinning until WAITING means the stopping thread has blocked inside the stop, and at
            // that point no callback has come yet.
            while (stopping.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            assertNull(outcome.result);
            // While the stop is waiting, new jobs for the application are refused with
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> facade.executeBackgroundJobAsync(app, "hold", null));
            release.countDown();
            stopping.join();

            // Once the job is released, the stop completes, the job keeps its value and the
            // request context has no entries left.
            assertEquals("completed", outcome.result);
            assertEquals("done", job.get().value());
            assertTrue(host.bean(BackgroundJobRequestsList.class).getContext(app).getEntries().isEmpty());
        }
    }

    @Test
    void fastStopInterruptsRunningJobsAndDropsQueuedOnes() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The test expects this many jobs to start at once; with four or more processors that is
        // four, so five jobs are submitted and one stays queued.
        int running = Math.min(4, Runtime.getRuntime().availableProcessors());
        try (TestHost host = new TestHost()) {
            G5ApplicationId app = host.startApplication("shop", DatabaseType.FILE);
            CountDownLatch started = new CountDownLatch(running);
            host.runtime.define("forever", (context, params) -> {
                runs.incrementAndGet();
                started.countDown();
                new CountDownLatch(1).await();
                return null;
            });
            List<IBackgroundJob> jobs = new ArrayList<>();
            // i runs from 0 to running inclusive, so one job more than can start at once is
            // submitted.
            for (int i = 0; i <= running; i++) {
                jobs.add(host.bean(ApplicationSettingsFacade.class).executeBackgroundJobAsync(app, "forever", null));
            }
            started.await();

            Outcome outcome = new Outcome();
            host.bean(BackgroundJobLifecycleProvider.class).stopFast().perform(app, outcome);
            assertEquals("completed", outcome.result);
            // The first job was running, so the cause of its failure's cause is the
            // InterruptedException from its latch wait.
            ExecutionException failure = assertThrows(ExecutionException.class, jobs.get(0)::get);
            assertInstanceOf(InterruptedException.class, failure.getCause().getCause());
        }
        // Checked after close: a count equal to running means the extra queued job never started,
        // not even during shutdown.
        assertEquals(running, runs.get());
    }

    @Test
    void deleteDropsSettingsSoLaterJobsFailWithoutRequests() throws Exception {
        try (TestHost host = new TestHost()) {
            G5ApplicationId app = host.startApplication("shop", DatabaseType.FILE);
            host.runtime.define("noop", (context, params) -> null);
            Outcome outcome = new Outcome();
            host.bean(BackgroundJobLifecycleProvider.class).delete().perform(app, outcome);
            assertEquals("completed", outcome.result);

            // After delete the job is still accepted, but it fails when run because the settings
            // are gone.
            IBackgroundJob job = host.bean(ApplicationSettingsFacade.class).executeBackgroundJobAsync(app, "noop", null);
            ExecutionException failure = assertThrows(ExecutionException.class, job::get);
            assertEquals("Cannot find application shop settings", failure.getCause().getMessage());
            // The request context is awaited before the host closes.
            host.bean(BackgroundJobRequestsList.class).getContext(app).awaitStop();
        }
    }
}
