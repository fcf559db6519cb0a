// Stand-in for the application server's event log client API.
module com.e1c.g5rt.eventlog.clientapi {
    exports com.e1c.g5rt.eventlog.clientapi;
}
