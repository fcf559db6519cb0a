// Stand-in for the application server's application manager system services.
module com.e1c.g5rt.server.appmanager.system {
    requires transitive com.e1c.g5rt.app.manager.domain;

    exports com.e1c.g5rt.server.appmanager.system;
}
