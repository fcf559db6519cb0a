// Stand-in for the application server's background job id: the job's application and key.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public record BackgroundJobId(G5ApplicationId applicationId, String key) {
}
