// Stand-in for the framework class com.valvalio.database.config.DBRouteCfg (the framework itself is not available).
package com.valvalio.database.config;

import com.valvalio.common.config.GlobalCfg;

/**
 * Connection routing by sub-system. Every connection name maps to the one database, so the
 * settings only choose names (for logs); without settings a route id is its own connection name.
 */
public final class DBRouteCfg {

    private DBRouteCfg() {
    }

    /** The default connection name of a sub-system. */
    public static String getDefault(String subSysCode) {
        String name = GlobalCfg.getProperty("database.route.default." + subSysCode);
        return name != null ? name : GlobalCfg.getProperty("database.route.default", "cen1");
    }

    /** The route group of a sub-system. */
    public static String getGroup(String subSysCode) {
        String group = GlobalCfg.getProperty("database.route.group." + subSysCode);
        return group != null ? group : GlobalCfg.getProperty("database.route.group", "default");
    }

    /** The connection name a route id of a group leads to. */
    public static String getRoute(String group, String routeId) {
        return GlobalCfg.getProperty("database.route." + group + "." + routeId, routeId);
    }
}
