// Stand-in for the application server's factory of the futures that the facade hands back for jobs.
package com.e1c.g5rt.backgroundjob.standalone;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;

public interface IBackgroundJobFutureFactory {
    StandaloneBackgroundJobServiceFacade.JobFuture newFuture(BackgroundJobId backgroundJobId);
}
