// Stand-in for the application server's kinds of request.
package com.e1c.g5rt.server.appengine.context;

public enum RequestKind {
    STANDALONE_BACKGROUND_JOB
}
