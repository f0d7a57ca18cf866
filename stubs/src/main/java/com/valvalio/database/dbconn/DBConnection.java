// Stand-in for the framework class com.valvalio.database.dbconn.DBConnection (the framework itself is not available).
package com.valvalio.database.dbconn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import com.valvalio.database.dbconn.impl.DefaultConnectionManager;

/**
 * A new connection of its own for a connection name, outside any transaction of the thread. With
 * {@code transactional} the connection has autocommit off and the caller commits or rolls back;
 * otherwise every statement commits by itself. The stand-in gives the third argument no meaning.
 */
public class DBConnection {

    private static final Logger log = Logger.getLogger(DBConnection.class);

    private final String name;
    private final Connection conn;

    public DBConnection(String name, boolean transactional, boolean unused) throws SQLException {
        this.name = name;
        this.conn = DefaultConnectionManager.open(name, !transactional);
    }

    public String getName() {
        return name;
    }

    /** The JDBC connection underneath. */
    public Connection getConnection() {
        return conn;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("[" + name + "] " + sql);
        }
        return conn.prepareStatement(sql);
    }

    public Statement createStatement() throws SQLException {
        return conn.createStatement();
    }

    public void commit() throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    public void rollback() throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.rollback();
        }
    }

    public void close() throws SQLException {
        if (!conn.isClosed()) {
            conn.close();
        }
    }
}
