// Stand-in for the application server's lifecycle chassis API: the annotations by which the chassis
// finds a bean's start and stop methods.
module com.e1c.chassis.app.lifecycle.api {
    exports com.e1c.chassis.app.lifecycle.api;
}
