// Stand-in for the application server's background job planner interface.
package com.e1c.g5rt.appengine.core.backgroundjob.cspi;

import com.e1c.g5.runtime.core.context.rapi.ParentContext;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

/**
 * Plans a job before it is queued, executes it on a worker thread and finishes it afterwards.
 */
public interface BackgroundJobPlanner {
    PlannedBackgroundJob plan(G5ApplicationId applicationId, String jobKey);

    JobResult execute(PlannedBackgroundJob planned, ParentContext parentContext, String name, JobParams parameters,
            OperationContextId operationContextId);

    void finish(PlannedBackgroundJob planned);

    interface PlannedBackgroundJob {
        String getJobKey();
    }
}
