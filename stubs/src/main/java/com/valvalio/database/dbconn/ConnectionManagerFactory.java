// Stand-in for the framework class com.valvalio.database.dbconn.ConnectionManagerFactory (the framework itself is not available).
package com.valvalio.database.dbconn;

import com.valvalio.database.dbconn.impl.DefaultConnectionManager;

/** Gives the process-wide connection manager. */
public final class ConnectionManagerFactory {

    private static final IConnectionManager MANAGER = new DefaultConnectionManager();

    private ConnectionManagerFactory() {
    }

    public static IConnectionManager getConnectionManager() {
        return MANAGER;
    }
}
