// Stand-in for the framework class com.valvalio.database.config.DatabaseCfg (the framework itself is not available).
package com.valvalio.database.config;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.database.dbconn.impl.DefaultDBPasswordCreator;

/** Database settings. */
public final class DatabaseCfg {

    private DatabaseCfg() {
    }

    /** The most rows a caller may gather from one query (setting {@code database.limit}). */
    public static int getLimit() {
        return Integer.parseInt(GlobalCfg.getProperty("database.limit", "100000").trim());
    }

    /** Class name of the IDBPasswordCreator to use (setting {@code database.pwd_creator}). */
    public static String getPwdCreator() {
        return GlobalCfg.getProperty("database.pwd_creator", DefaultDBPasswordCreator.class.getName());
    }
}
