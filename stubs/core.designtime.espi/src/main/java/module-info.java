// Stand-in for the application server's module core.designtime.espi: required, nothing of it is used.
module core.designtime.espi {
}
