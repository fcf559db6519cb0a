// Stand-in for the application server's application runtime, not rebuilt: it runs the procedure that the
// host defined under a job's name and hands back its value as the job's result.
package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5.runtime.core.context.rapi.ExecutionContext;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RapiApplicationRegistry {
    private final Map<String, Procedure> procedures = new ConcurrentHashMap<>();
    private final Map<String, Thread> runningRequests = new ConcurrentHashMap<>();

    /**
     * A procedure of the application, defined by the host.
     */
    public interface Procedure {
        Object run(ExecutionContext context, JobParams params) throws Exception;
    }

    public interface JobRunner {
        JobResult runJob(ExecutionContext context, String name, JobParams params);
    }

    public void define(String name, Procedure procedure) {
        procedures.put(name, procedure);
    }

    public JobRunner getJobRunner() {
        return (context, name, params) -> {
            Procedure procedure = procedures.get(name);
            if (procedure == null) {
                throw new IllegalArgumentException("Unknown procedure " + name);
            }
            runningRequests.put(context.requestId(), Thread.currentThread());
            try {
                return new JobResult(procedure.run(context, params));
            } catch (Exception e) {
                throw new IllegalStateException("Procedure " + name + " failed", e);
            } finally {
                runningRequests.remove(context.requestId());
            }
        };
    }

    /**
     * Interrupts the job that runs under the request, if one does.
     */
    public void cancelRequest(G5ApplicationId applicationId, String request) {
        Thread thread = runningRequests.get(request);
        if (thread != null) {
            thread.interrupt();
        }
    }
}
