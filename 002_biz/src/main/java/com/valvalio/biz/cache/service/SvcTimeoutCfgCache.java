/*
 * Reads active timeouts, the rows with STATE 'U', from WD_SVC_TIMEOUT on the cen1 connection. It
 * returns SVC_CODE mapped to the raw TIMEOUT text and sets the parsed timeout on each registered
 * ServiceEntity. The query takes no parameters, so a plain Statement is used.
 */
package com.valvalio.biz.cache.service;

import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.database.dbconn.DBConnection;
import com.valvalio.service.ServiceManager;
import com.valvalio.service.protocol.impl.ServiceEntity;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SvcTimeoutCfgCache extends AbstractReadOnlyCache {

    private static final Logger log = Logger.getLogger(SvcTimeoutCfgCache.class);

    @SuppressWarnings("deprecation")
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> cfg = new HashMap<String, Object>();

        DBConnection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "SELECT T.SVC_CODE, T.TIMEOUT FROM WD_SVC_TIMEOUT T WHERE T.STATE = 'U'";

        try {
            conn = new DBConnection("cen1", false, false);
            if (log.isDebugEnabled()) {
                log.debug("SQL：" + sql);
            }
            stmt = conn.createStatement();

            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String name = rs.getString("SVC_CODE");
                String timeout = rs.getString("TIMEOUT");
                cfg.put(name, timeout);

                ServiceEntity entity = ServiceManager.find(name);
                if (null != entity) {
                    // Integer.parseInt throws on null or non-numeric text, which stops the load.
                    // Timeouts already set on earlier entities stay set.
                    entity.setTimeout(Integer.parseInt(timeout));

                    if (log.isDebugEnabled()) {
                        log.debug("重设服务超时阀值:" + name + ":" + entity.getTimeout());
                    }
                }
            }

            rs.close();
            stmt.close();
        } catch (Exception e) {
            throw e;
        } finally {
            // The connection is closed whether the query succeeds or throws.
            if (conn != null) {
                conn.close();
            }
        }

        return cfg;
    }

}
