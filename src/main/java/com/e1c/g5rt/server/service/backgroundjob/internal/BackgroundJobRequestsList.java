/*
 * Registers, as a Spring component, the request list for standalone background jobs; it differs
 * from the base list only by reporting that request kind.
 */
package com.e1c.g5rt.server.service.backgroundjob.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.appengine.context.RequestKind;
import com.e1c.g5rt.server.appengine.context.RequestsList;

import org.springframework.stereotype.Component;

@Component("BackgroundJob.StandaloneBackgroundJobRequestsList")
public class BackgroundJobRequestsList extends RequestsList {
    @Nonnull
    @Override
    public RequestKind getRequests() {
        return RequestKind.STANDALONE_BACKGROUND_JOB;
    }
}
