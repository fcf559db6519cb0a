// Stand-in for the application server's job result: a plain value.
package com.e1c.g5rt.appengine.core.variant.shared.jobs;

public record JobResult(Object value) {
}
