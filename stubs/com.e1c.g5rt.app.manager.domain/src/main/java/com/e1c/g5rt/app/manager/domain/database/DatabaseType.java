// Stand-in for the application server's database types: the two file-like ones and one server type.
package com.e1c.g5rt.app.manager.domain.database;

public enum DatabaseType {
    FILE,
    SQLITE,
    POSTGRESQL
}
