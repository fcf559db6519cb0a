// Stand-in for the application server's background job statistics of one application: a plain value.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public record BackgroundJobsStatistic(G5ApplicationId applicationId, long completed, int queued, int running,
        int threads, int freePermits) {
}
