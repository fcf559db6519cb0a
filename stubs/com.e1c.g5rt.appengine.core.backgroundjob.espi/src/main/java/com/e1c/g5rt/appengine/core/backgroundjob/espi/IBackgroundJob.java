// Stand-in for the application server's started background job: its id and the future of its result.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;

import java.util.concurrent.Future;

public interface IBackgroundJob extends Future<JobResult> {
    BackgroundJobId getId();
}
