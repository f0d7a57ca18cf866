// Stand-in for the framework class com.valvalio.database.dbconn.impl.DefaultConnectionManager (the framework itself is not available).
package com.valvalio.database.dbconn.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.h2.tools.RunScript;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.database.dbconn.IConnectionManager;

/**
 * Every connection name maps to one H2 database (in Oracle mode) given by the setting
 * {@code database.url}. The first connection to a database creates it from the classpath scripts
 * {@code db/schema.sql} and {@code db/data.sql} when table CODE_CODE is missing, and keeps one
 * connection open so that the database stays open for the life of the JVM.
 */
public class DefaultConnectionManager implements IConnectionManager {

    private static final Logger log = Logger.getLogger(DefaultConnectionManager.class);

    public static final String DEFAULT_URL = "jdbc:h2:file:./target/db/biz;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=MONTH,DAY,VALUE;AUTO_SERVER=TRUE;WRITE_DELAY=0";

    private static final String[] SCRIPTS = { "db/schema.sql", "db/data.sql" };

    /** One open connection per database URL already prepared in this JVM. */
    private static final Map<String, Connection> KEEPERS = new HashMap<String, Connection>();

    public DefaultConnectionManager() {
    }

    public Connection getConnection(String name) throws SQLException {
        return open(name, false);
    }

    /** The JDBC URL of the database a connection name maps to (all names map to the same one). */
    public static String getUrl(String name) {
        return GlobalCfg.getProperty("database.url", DEFAULT_URL);
    }

    /** Opens a new connection for the name with the given autocommit mode. */
    public static Connection open(String name, boolean autoCommit) throws SQLException {
        String url = getUrl(name);
        prepare(url);
        Connection conn = connect(url);
        conn.setAutoCommit(autoCommit);
        if (log.isDebugEnabled()) {
            log.debug("connection opened for [" + name + "] autocommit=" + autoCommit);
        }
        return conn;
    }

    private static Connection connect(String url) throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", GlobalCfg.getProperty("database.user", "sa"));
        info.setProperty("password", GlobalCfg.getProperty("database.password", ""));
        Connection conn = new org.h2.Driver().connect(url, info);
        if (conn == null) {
            throw new SQLException("not an H2 database url: " + url);
        }
        return conn;
    }

    /** Creates the database content on the first use of a URL in this JVM. */
    private static void prepare(String url) throws SQLException {
        synchronized (KEEPERS) {
            Connection keeper = KEEPERS.get(url);
            if (keeper != null && !keeper.isClosed()) {
                return;
            }
            keeper = connect(url);
            keeper.setAutoCommit(true);
            KEEPERS.put(url, keeper);
            if (!hasTable(keeper, "CODE_CODE")) {
                log.info("table CODE_CODE not found, creating the database from the classpath scripts: " + url);
                for (String script : SCRIPTS) {
                    runScript(keeper, script);
                }
            }
        }
    }

    private static boolean hasTable(Connection conn, String table) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + table + "'");
            rs.next();
            return rs.getLong(1) > 0;
        } finally {
            stmt.close();
        }
    }

    private static void runScript(Connection conn, String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = DefaultConnectionManager.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            in = DefaultConnectionManager.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            log.warn("database script not found on the classpath, skipped: " + resource);
            return;
        }
        try {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            try {
                RunScript.execute(conn, reader);
            } finally {
                reader.close();
            }
            log.info("database script run: " + resource);
        } catch (Exception e) {
            log.error("database script failed: " + resource + ": " + e.getMessage(), e);
        }
    }
}
