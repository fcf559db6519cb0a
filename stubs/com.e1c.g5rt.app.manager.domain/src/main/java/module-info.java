// Stand-in for the application server's application manager domain types.
module com.e1c.g5rt.app.manager.domain {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;

    exports com.e1c.g5rt.app.manager.domain.application;
    exports com.e1c.g5rt.app.manager.domain.database;
}
