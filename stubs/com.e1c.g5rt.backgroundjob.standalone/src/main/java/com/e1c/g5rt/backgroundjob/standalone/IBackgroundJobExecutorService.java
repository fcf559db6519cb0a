// Stand-in for the application server's executor of background jobs, shared by all applications.
package com.e1c.g5rt.backgroundjob.standalone;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobsStatistic;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public interface IBackgroundJobExecutorService extends ExecutorService {
    Future<Void> submit(G5ApplicationId applicationId, Runnable task);

    Collection<BackgroundJobsStatistic> getStatistic();
}
