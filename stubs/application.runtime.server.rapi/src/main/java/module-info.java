// Stand-in for the application server's application runtime, which is not rebuilt here.
module application.runtime.server.rapi {
    requires transitive com.e1c.g5rt.appengine.core.context.rapi;

    exports com.e1c.g5rt.appengine.application.server.rapi;
}
