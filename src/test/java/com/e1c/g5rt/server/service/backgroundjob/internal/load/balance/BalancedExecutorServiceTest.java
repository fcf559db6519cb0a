/*
 * Tests BalancedExecutorService directly, without Spring. The cases are per-application thread
 * limits (four for file-type databases, Integer.MAX_VALUE for POSTGRESQL), submission order within
 * one application, refusal of plain, unregistered and stopping submissions, statistics and the
 * purge of cancelled queued jobs, and shutdown against shutdownNow. Jobs built by hold count down
 * a start latch and then wait on a release latch, so each test controls exactly when workers are
 * busy. busyExecutor yields a one-thread executor whose only worker is occupied, so every further
 * APP job queues.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal.load.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobsStatistic;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class BalancedExecutorServiceTest {
    private static final G5ApplicationId APP = new G5ApplicationId("app");
    private static final G5ApplicationId OTHER = new G5ApplicationId("other");

    /**
     * Used by the one-argument hold; JUnit creates a new test instance per method, so each test
     * gets a fresh latch.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private Runnable hold(CountDownLatch started) {
        return hold(started, release);
    }

    private static Runnable hold(CountDownLatch started, CountDownLatch release) {
        return () -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the surrounding job see it; the shutdownNow
                // test checks it after hold returns.
                Thread.currentThread().interrupt();
            }
        };
    }

    private static BalancedExecutorService executor(int threads, G5ApplicationId... apps) {
        // The constructor takes the thread count and Thread::new as the thread factory.
        BalancedExecutorService executor = new BalancedExecutorService(threads, Thread::new);
        for (G5ApplicationId app : apps) {
            // Every given application is registered with the FILE limit.
            executor.registerApplication(app, BalancedExecutorLimits.threadsFor(DatabaseType.FILE));
        }
        return executor;
    }

    /**
     * A one-thread executor whose thread runs a job of APP that waits for release.
     */
    private BalancedExecutorService busyExecutor() throws InterruptedException {
        BalancedExecutorService executor = executor(1, APP);
        CountDownLatch started = new CountDownLatch(1);
        executor.submit(APP, hold(started));
        started.await();
        return executor;
    }

    private static BackgroundJobsStatistic statistic(BalancedExecutorService executor, G5ApplicationId app) {
        return executor.getStatistic().stream().filter(s -> s.applicationId().equals(app)).findAny().orElseThrow();
    }

    @Test
    void fileApplicationsRunAtMostFourJobsAndOthersUseTheWholePool() throws Exception {
        // SQLITE gets the same limit of four as FILE, while POSTGRESQL's Integer.MAX_VALUE leaves
        // only the pool size as its cap.
        assertEquals(4, BalancedExecutorLimits.threadsFor(DatabaseType.SQLITE));
        assertEquals(Integer.MAX_VALUE, BalancedExecutorLimits.threadsFor(DatabaseType.POSTGRESQL));
        BalancedExecutorService executor = executor(6, APP);
        executor.registerApplication(OTHER, BalancedExecutorLimits.threadsFor(DatabaseType.POSTGRESQL));
        CountDownLatch otherStarted = new CountDownLatch(6);
        List<Future<Void>> others = new ArrayList<>();
        // Six OTHER jobs occupy all six threads at once, which shows that an application without a
        // limit can use the whole pool.
        for (int i = 0; i < 6; i++) {
            others.add(executor.submit(OTHER, hold(otherStarted)));
        }
        otherStarted.await();
        // The OTHER jobs are released and awaited so that the whole pool is free for the APP jobs.
        release.countDown();
        for (Future<Void> other : others) {
            other.get();
        }

        CountDownLatch fileStarted = new CountDownLatch(4);
        CountDownLatch fileRelease = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostRunning = new AtomicInteger();
        for (int i = 0; i < 6; i++) {
            Runnable hold = hold(fileStarted, fileRelease);
            executor.submit(APP, () -> {
                // mostRunning keeps the highest number of APP jobs seen running at the same time.
                mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                hold.run();
                running.decrementAndGet();
            });
        }
        fileStarted.await();
        // Six APP jobs against a limit of four means four run and two wait, leaving APP no free
        // permits.
        assertEquals(new BackgroundJobsStatistic(APP, 0, 2, 4, 4, 0), statistic(executor, APP));
        CountDownLatch otherStartedAgain = new CountDownLatch(1);
        // An OTHER job still starts on an idle thread while two APP jobs wait, so queued APP jobs
        // do not block other applications.
        executor.submit(OTHER, hold(otherStartedAgain));
        otherStartedAgain.await();

        fileRelease.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // The peak is exactly four even though six APP jobs were submitted to six threads.
        assertEquals(4, mostRunning.get());
    }

    @Test
    void jobsOfOneApplicationStartInSubmissionOrder() throws Exception {
        BalancedExecutorService executor = busyExecutor();
        List<Integer> order = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 5; i++) {
            int number = i;
            // With the only thread busy, all five jobs queue and then run in the order 0 to 4 once
            // release frees the thread.
            executor.submit(APP, () -> order.add(number));
        }
        release.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4), order);
    }

    @Test
    void submitRefusesPlainUnregisteredAndStoppingApplicationJobs() throws Exception {
        BalancedExecutorService executor = busyExecutor();
        // A plain submit without an application is refused, and so is OTHER, which was never
        // registered with this executor.
        assertThrows(RejectedExecutionException.class, () -> executor.submit(() -> { }));
        assertThrows(RejectedExecutionException.class, () -> executor.submit(OTHER, () -> { }));
        AtomicBoolean stopped = new AtomicBoolean();
        // stopApplication blocks while APP's job holds the thread; spinning until WAITING lets the
        // test submit during the stop.
        Thread stopping = new Thread(() -> stopped.set(executor.stopApplication(APP)));
        stopping.start();
        while (stopping.getState() != Thread.State.WAITING) {
            Thread.onSpinWait();
        }
        assertThrows(RejectedExecutionException.class, () -> executor.submit(APP, () -> { }));
        release.countDown();
        stopping.join();
        // Once the running job ended, stopApplication returned true.
        assertTrue(stopped.get());
        executor.shutdown();
    }

    @Test
    void statisticCountsJobsAndPurgeDropsCancelledQueuedOnes() throws Exception {
        BalancedExecutorService executor = busyExecutor();
        Future<Void> queued = executor.submit(APP, () -> { });
        // One running job and one queued job leave three of APP's four permits free.
        assertEquals(new BackgroundJobsStatistic(APP, 0, 1, 1, 1, 3), statistic(executor, APP));

        // cancel(false) only marks the queued job; purge then removes it from the queue, so it is
        // no longer counted.
        queued.cancel(false);
        executor.purge();
        assertEquals(0, statistic(executor, APP).queued());
        release.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // After termination all four permits are free again.
        assertEquals(new BackgroundJobsStatistic(APP, 1, 0, 0, 1, 4), statistic(executor, APP));
    }

    @Test
    void shutdownLetsQueuedJobsFinishAndShutdownNowHandsThemBack() throws Exception {
        BalancedExecutorService executor = busyExecutor();
        CountDownLatch queuedRan = new CountDownLatch(1);
        executor.submit(APP, queuedRan::countDown);
        // shutdown is called before release, yet the already queued job still runs before
        // termination.
        executor.shutdown();
        release.countDown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(0, queuedRan.getCount());

        BalancedExecutorService stopped = executor(1, APP);
        CountDownLatch interrupted = new CountDownLatch(1);
        CountDownLatch runningStarted = new CountDownLatch(1);
        // This hold waits on a latch that is never counted down, so only an interrupt ends it.
        Runnable hold = hold(runningStarted, new CountDownLatch(1));
        stopped.submit(APP, () -> {
            hold.run();
            if (Thread.interrupted()) {
                interrupted.countDown();
            }
        });
        runningStarted.await();
        stopped.submit(APP, () -> { });
        // shutdownNow hands back the one queued job that never started and interrupts the running
        // one, whose restored flag then counts interrupted down.
        assertEquals(1, stopped.shutdownNow().size());
        interrupted.await();
        assertTrue(stopped.awaitTermination(10, TimeUnit.SECONDS));
    }
}
