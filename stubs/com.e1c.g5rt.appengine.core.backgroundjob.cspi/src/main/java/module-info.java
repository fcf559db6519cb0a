// Stand-in for the application server's background job planner interface.
module com.e1c.g5rt.appengine.core.backgroundjob.cspi {
    requires transitive com.e1c.g5rt.appengine.core.context.rapi;
    requires transitive com.e1c.g5rt.eventlog.clientapi;

    exports com.e1c.g5rt.appengine.core.backgroundjob.cspi;
}
