// Stand-in for the application server's runtime contexts: plain values built from their parts.
module com.e1c.g5rt.appengine.core.context.rapi {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.eventlog.clientapi;

    exports com.e1c.g5.runtime.core.context.rapi;
}
