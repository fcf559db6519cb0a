// Stand-in for the application server's shared application engine types.
module com.e1c.g5rt.appengine.core.variant.shared {
    requires transitive com.e1c.g5rt.utils.common;

    exports com.e1c.g5rt.appengine.core.variant.shared;
    exports com.e1c.g5rt.appengine.core.variant.shared.application;
    exports com.e1c.g5rt.appengine.core.variant.shared.identity;
    exports com.e1c.g5rt.appengine.core.variant.shared.jobs;
}
