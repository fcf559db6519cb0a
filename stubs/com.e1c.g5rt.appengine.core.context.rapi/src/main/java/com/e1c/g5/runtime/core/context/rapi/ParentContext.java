// Stand-in for the application server's parent context: the context of the caller that starts a job.
package com.e1c.g5.runtime.core.context.rapi;

public interface ParentContext {
}
