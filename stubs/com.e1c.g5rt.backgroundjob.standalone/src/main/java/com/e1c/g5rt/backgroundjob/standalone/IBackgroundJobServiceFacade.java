// Stand-in for the application server's background job service facade, through which jobs are started.
package com.e1c.g5rt.backgroundjob.standalone;

import com.e1c.g5rt.appengine.core.backgroundjob.cspi.BackgroundJobPlanner;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJob;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;

public interface IBackgroundJobServiceFacade {
    void start(BackgroundJobPlanner planner, IBackgroundJobExecutorService executorService);

    void enableStartNewJobs(G5ApplicationId applicationId);

    void disableStartNewJobs(G5ApplicationId applicationId);

    ThreadFactory newThreadFactory();

    IBackgroundJob executeBackgroundJobAsync(G5ApplicationId applicationId, String entryFunction, JobParams params);

    IBackgroundJobFuture executeBackgroundJobAsync(BackgroundJobId backgroundJobId, String entryFunction,
            JobParams params, Callable<OperationContextId> operationContextIdCallable,
            IBackgroundJobFuture.ICompleteCallback completeCallback, boolean ensureStarted);

    /**
     * @return the job's future, or null for an unknown job
     */
    IBackgroundJobFuture cancelBackgroundJob(BackgroundJobId backgroundJobId);
}
