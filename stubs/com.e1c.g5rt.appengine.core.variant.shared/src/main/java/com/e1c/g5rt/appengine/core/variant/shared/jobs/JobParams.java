// Stand-in for the application server's job parameters: a plain value.
package com.e1c.g5rt.appengine.core.variant.shared.jobs;

public record JobParams(Object value) {
}
