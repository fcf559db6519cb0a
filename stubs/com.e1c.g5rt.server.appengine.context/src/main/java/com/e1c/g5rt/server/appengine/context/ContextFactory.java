// Stand-in for the application server's context factory: new request ids, and contexts as plain values.
package com.e1c.g5rt.server.appengine.context;

import com.e1c.g5.runtime.core.context.rapi.DatabaseContext;
import com.e1c.g5.runtime.core.context.rapi.ExecutionContext;
import com.e1c.g5.runtime.core.context.rapi.ParentContext;
import com.e1c.g5.runtime.core.context.rapi.RuntimeApplicationContext;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import java.security.Principal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ContextFactory {
    public String newRequestId() {
        return UUID.randomUUID().toString();
    }

    public DatabaseContext createDatabaseContext(String applicationId, String connectionString) {
        return new DatabaseContext(applicationId, connectionString);
    }

    public RuntimeApplicationContext getApplicationContext(G5ApplicationId applicationId) {
        return new RuntimeApplicationContext(applicationId);
    }

    public ExecutionContext createExecutionContext(RuntimeApplicationContext application, String requestId,
            Instant requestStart, DatabaseContext database, Principal principal,
            OperationContextId operationContextId, ZoneId timeZone, Locale locale, List<?> attributes,
            boolean developmentMode, ParentContext parent) {
        return new ExecutionContext(application, requestId, requestStart, database, principal, operationContextId,
                timeZone, locale, attributes, developmentMode, parent);
    }
}
