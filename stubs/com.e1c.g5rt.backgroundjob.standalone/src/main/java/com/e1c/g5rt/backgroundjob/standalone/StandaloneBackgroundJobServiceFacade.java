// Stand-in for the application server's standalone background job service facade, a small working
// replacement. Every job is handed to the executor before executeBackgroundJobAsync returns, so
// ensureStarted asks for what always happens and is not read.
package com.e1c.g5rt.backgroundjob.standalone;

import com.e1c.g5rt.appengine.core.backgroundjob.cspi.BackgroundJobPlanner;
import com.e1c.g5rt.appengine.core.backgroundjob.cspi.BackgroundJobPlanner.PlannedBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class StandaloneBackgroundJobServiceFacade implements IBackgroundJobServiceFacade {
    private final IBackgroundJobFutureFactory futureFactory;
    private final Set<G5ApplicationId> enabledApplications = ConcurrentHashMap.newKeySet();
    private final Map<BackgroundJobId, JobFuture> runningJobs = new ConcurrentHashMap<>();
    private final AtomicInteger threadNumber = new AtomicInteger();
    private volatile BackgroundJobPlanner planner;
    private volatile IBackgroundJobExecutorService executorService;

    public StandaloneBackgroundJobServiceFacade(IBackgroundJobFutureFactory futureFactory) {
        this.futureFactory = futureFactory;
    }

    @Override
    public void start(BackgroundJobPlanner planner, IBackgroundJobExecutorService executorService) {
        this.planner = planner;
        this.executorService = executorService;
    }

    @Override
    public void enableStartNewJobs(G5ApplicationId applicationId) {
        enabledApplications.add(applicationId);
    }

    @Override
    public void disableStartNewJobs(G5ApplicationId applicationId) {
        enabledApplications.remove(applicationId);
    }

    @Override
    public ThreadFactory newThreadFactory() {
        return runnable -> new Thread(runnable, "BackgroundJob-" + threadNumber.incrementAndGet());
    }

    @Override
    public IBackgroundJob executeBackgroundJobAsync(G5ApplicationId applicationId, String entryFunction,
            JobParams params) {
        return executeBackgroundJobAsync(new BackgroundJobId(applicationId, UUID.randomUUID().toString()),
                entryFunction, params, () -> null, future -> { }, true);
    }

    @Override
    public IBackgroundJobFuture executeBackgroundJobAsync(BackgroundJobId backgroundJobId, String entryFunction,
            JobParams params, Callable<OperationContextId> operationContextIdCallable,
            IBackgroundJobFuture.ICompleteCallback completeCallback, boolean ensureStarted) {
        G5ApplicationId applicationId = backgroundJobId.applicationId();
        if (!enabledApplications.contains(applicationId)) {
            throw new IllegalStateException("Background jobs are not enabled for application " + applicationId);
        }
        PlannedBackgroundJob planned = planner.plan(applicationId, backgroundJobId.key());
        JobFuture future = futureFactory.newFuture(backgroundJobId);
        future.task = executorService.submit(applicationId, () -> {
            try {
                future.complete(planner.execute(planned, null, entryFunction, params,
                        operationContextIdCallable.call()));
            } catch (Exception e) {
                future.completeExceptionally(e);
            } finally {
                planner.finish(planned);
            }
        });
        runningJobs.put(backgroundJobId, future);
        future.whenComplete((result, failure) -> {
            runningJobs.remove(backgroundJobId);
            completeCallback.completed(future);
        });
        return future;
    }

    @Override
    public IBackgroundJobFuture cancelBackgroundJob(BackgroundJobId backgroundJobId) {
        JobFuture future = runningJobs.get(backgroundJobId);
        if (future != null) {
            future.cancel(true);
            future.task.cancel(true);
        }
        return future;
    }

    /**
     * The future of one job's result.
     */
    public static class JobFuture extends CompletableFuture<JobResult> implements IBackgroundJobFuture {
        private final BackgroundJobId id;
        private volatile Future<Void> task;

        public JobFuture(BackgroundJobId id) {
            this.id = id;
        }

        @Override
        public BackgroundJobId getId() {
            return id;
        }
    }
}
