// Stand-in for the application server's standalone background job service.
module com.e1c.g5rt.backgroundjob.standalone {
    requires transitive com.e1c.g5rt.appengine.core.backgroundjob.cspi;
    requires transitive com.e1c.g5rt.appengine.core.backgroundjob.espi;

    exports com.e1c.g5rt.backgroundjob.standalone;
}
