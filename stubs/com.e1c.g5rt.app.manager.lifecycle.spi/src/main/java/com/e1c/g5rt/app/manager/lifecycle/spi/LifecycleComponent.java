// Stand-in for the application server's components that take part in an application's lifecycle.
package com.e1c.g5rt.app.manager.lifecycle.spi;

public enum LifecycleComponent {
    BACKGROUND_SERVICE
}
