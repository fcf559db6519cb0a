// Stand-in for the application server's request contexts and context factory.
module com.e1c.g5rt.server.appengine.context {
    requires transitive com.e1c.g5rt.appengine.core.context.rapi;

    exports com.e1c.g5rt.server.appengine.context;
}
