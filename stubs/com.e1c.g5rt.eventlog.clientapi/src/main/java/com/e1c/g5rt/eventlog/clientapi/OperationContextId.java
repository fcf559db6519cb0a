// Stand-in for the application server's event log operation id: a plain value.
package com.e1c.g5rt.eventlog.clientapi;

public record OperationContextId(String value) {
}
