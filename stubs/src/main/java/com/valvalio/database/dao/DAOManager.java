// Stand-in for the framework class com.valvalio.database.dao.DAOManager (the framework itself is not available).
package com.valvalio.database.dao;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.database.dao.impl.BaseDAO;

/** Creates DAOs bound to a connection name. */
public final class DAOManager {

    private DAOManager() {
    }

    /** A DAO on the default connection (setting {@code database.default_conn}). */
    public static <T extends IBaseDAO> T createDAO(Class<T> clazz) throws Exception {
        return createDAO(clazz, null);
    }

    /** A new DAO of the class bound to the named connection (the default one when empty). */
    public static <T extends IBaseDAO> T createDAO(Class<T> clazz, String connName) throws Exception {
        T dao = clazz.getDeclaredConstructor().newInstance();
        if (dao instanceof BaseDAO) {
            ((BaseDAO) dao).setDataSourceName(connName == null || connName.length() == 0 ? getDefaultConnName() : connName);
        }
        return dao;
    }

    /** The connection name used when none is given. */
    public static String getDefaultConnName() {
        return GlobalCfg.getProperty("database.default_conn", "cen1");
    }
}
