// Stand-in for the application server's background job future.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

public interface IBackgroundJobFuture extends IBackgroundJob {
    /**
     * Called once the job's future is complete.
     */
    interface ICompleteCallback {
        void completed(IBackgroundJobFuture future);
    }
}
