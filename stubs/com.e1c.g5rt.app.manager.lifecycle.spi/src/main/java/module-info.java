// Stand-in for the application server's application lifecycle SPI.
module com.e1c.g5rt.app.manager.lifecycle.spi {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;

    exports com.e1c.g5rt.app.manager.lifecycle.spi;
}
