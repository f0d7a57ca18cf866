// Stand-in for the framework class com.valvalio.database.dbconn.IConnectionManager (the framework itself is not available).
package com.valvalio.database.dbconn;

import java.sql.Connection;
import java.sql.SQLException;

/** Hands out JDBC connections by connection name. */
public interface IConnectionManager {

    /** A new connection with autocommit off; the caller commits and closes it. */
    Connection getConnection(String name) throws SQLException;
}
