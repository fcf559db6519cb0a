// Stand-in for the application server's execution context of a request: a plain value.
package com.e1c.g5.runtime.core.context.rapi;

import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import java.security.Principal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

public record ExecutionContext(RuntimeApplicationContext application, String requestId, Instant requestStart,
        DatabaseContext database, Principal principal, OperationContextId operationContextId, ZoneId timeZone,
        Locale locale, List<?> attributes, boolean developmentMode, ParentContext parent) {
}
