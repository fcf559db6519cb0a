// Stand-in for the application server's database context: a plain value.
package com.e1c.g5.runtime.core.context.rapi;

public record DatabaseContext(String applicationId, String connectionString) {
}
