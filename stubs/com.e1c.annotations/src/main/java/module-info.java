// Stand-in for the application server's null-annotation module.
module com.e1c.annotations {
    exports com.e1c.annotations;
}
