// Stand-in for the application server's database settings of an application: a plain value.
package com.e1c.g5rt.app.manager.domain.database;

public record DatabaseSettings(String connectionString, DatabaseType databaseType) {
}
