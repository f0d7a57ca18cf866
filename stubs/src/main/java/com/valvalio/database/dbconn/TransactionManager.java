// Stand-in for the framework class com.valvalio.database.dbconn.TransactionManager (the framework itself is not available).
package com.valvalio.database.dbconn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valvalio.database.dbconn.impl.DefaultConnectionManager;

/**
 * Thread-bound transactions (stand-in internal). {@link #begin()} nests by a depth counter; only
 * the outermost {@link #commit()} or {@link #rollback()} ends the transaction, committing (or rolling
 * back) and closing every connection the thread opened in it. An inner rollback marks the
 * transaction so that the outermost end rolls back.
 */
public final class TransactionManager {

    private static final Logger log = Logger.getLogger(TransactionManager.class);

    private static final ThreadLocal<State> STATE = new ThreadLocal<State>();

    private static final class State {
        int depth;
        boolean rollbackOnly;
        final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
    }

    private TransactionManager() {
    }

    /** Starts a transaction, or enters one more level of the current one. */
    public static void begin() {
        State state = STATE.get();
        if (state == null) {
            state = new State();
            STATE.set(state);
        }
        state.depth++;
    }

    /** Leaves one level; the outermost level commits and closes the thread's connections. */
    public static void commit() {
        State state = STATE.get();
        if (state == null) {
            log.warn("commit without an active transaction ignored");
            return;
        }
        if (--state.depth > 0) {
            return;
        }
        STATE.remove();
        if (state.rollbackOnly) {
            log.warn("transaction was marked for rollback by an inner level; rolled back");
            end(state, false);
            return;
        }
        end(state, true);
    }

    /** Leaves one level; the outermost level rolls back and closes the thread's connections. */
    public static void rollback() {
        State state = STATE.get();
        if (state == null) {
            return;
        }
        state.rollbackOnly = true;
        if (--state.depth > 0) {
            return;
        }
        STATE.remove();
        end(state, false);
    }

    public static boolean isActive() {
        State state = STATE.get();
        return state != null && state.depth > 0;
    }

    /**
     * Inside a transaction: the thread's connection to the database the name maps to (autocommit
     * off; closing it has no effect, the transaction end closes it). Outside: a new autocommit
     * connection that the caller must close.
     */
    public static Connection getConnection(String name) throws SQLException {
        State state = STATE.get();
        if (state == null || state.depth <= 0) {
            return DefaultConnectionManager.open(name, true);
        }
        String key = DefaultConnectionManager.getUrl(name);
        Connection conn = state.connections.get(key);
        if (conn == null) {
            conn = DefaultConnectionManager.open(name, false);
            state.connections.put(key, conn);
        }
        return unclosable(conn);
    }

    private static void end(State state, boolean commit) {
        SQLException failure = null;
        List<Connection> connections = new ArrayList<Connection>(state.connections.values());
        for (Connection conn : connections) {
            try {
                if (commit && failure == null) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            } catch (SQLException e) {
                if (failure == null) {
                    failure = e;
                    try {
                        conn.rollback();
                    } catch (SQLException ignored) {
                        // the commit failure is the one reported
                    }
                }
            }
        }
        for (Connection conn : connections) {
            try {
                conn.close();
            } catch (SQLException e) {
                log.warn("closing a transaction connection failed: " + e.getMessage());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("transaction " + (commit && failure == null ? "committed" : "rolled back") + " on " + connections.size() + " connection(s)");
        }
        if (failure != null) {
            throw new IllegalStateException("transaction commit failed: " + failure.getMessage(), failure);
        }
    }

    private static Connection unclosable(final Connection conn) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("close".equals(method.getName()) && method.getParameterTypes().length == 0) {
                            return null;
                        }
                        try {
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
