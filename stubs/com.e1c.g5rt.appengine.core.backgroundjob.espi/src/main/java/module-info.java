// Stand-in for the application server's background job types.
module com.e1c.g5rt.appengine.core.backgroundjob.espi {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;

    exports com.e1c.g5rt.appengine.core.backgroundjob.espi;
}
