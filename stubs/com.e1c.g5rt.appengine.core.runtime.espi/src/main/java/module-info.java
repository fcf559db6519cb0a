// Stand-in for the application server's module com.e1c.g5rt.appengine.core.runtime.espi: required, nothing of it is used.
module com.e1c.g5rt.appengine.core.runtime.espi {
}
