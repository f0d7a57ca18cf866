/*
 * Loads each service's status from WD_SVC_NAME and syncs it onto the registered ServiceEntity
 * objects. The query is optionally limited to one publish time, taken from the wade.svc.pubtime
 * system property. The returned map holds SVC_CODE to STATUS. When the property is unset, the load
 * also records a PUB_TIME into it, so later loads are filtered by that value.
 */
package com.valvalio.biz.cache.service;

import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.database.dbconn.DBConnection;
import com.valvalio.service.ServiceManager;
import com.valvalio.service.protocol.impl.ServiceEntity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SvcStatusCfgCache extends AbstractReadOnlyCache {

    private static final Logger log = Logger.getLogger(SvcStatusCfgCache.class);

    @SuppressWarnings("deprecation")
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> cfg = new HashMap<String, Object>();

        DBConnection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The property is read once per load. An empty value counts as absent, so the query then
        // covers every row.
        String PUB_TIME = System.getProperty("wade.svc.pubtime");
        String sql = "SELECT T.SVC_CODE, T.STATUS, T.PUB_TIME FROM WD_SVC_NAME T ";
        // The WHERE clause and the bind of parameter 1 depend on the same condition, so the
        // placeholder and its value are always added together.
        if (null != PUB_TIME && PUB_TIME.length() > 0) {
            sql += " WHERE T.PUB_TIME = ?";
        }
        try {
            conn = new DBConnection("cen1", false, false);
            if (log.isDebugEnabled()) {
                log.debug("SQL：" + sql);
            }

            stmt = conn.prepareStatement(sql);
            if (null != PUB_TIME && PUB_TIME.length() > 0) {
                stmt.setString(1, PUB_TIME);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString("SVC_CODE");
                String status = rs.getString("STATUS");
                String pubTime = rs.getString("PUB_TIME");
                if ((null == PUB_TIME || PUB_TIME.length() == 0) && null != pubTime) {
                    // With no publish time set, the first row's PUB_TIME is stored, and since
                    // PUB_TIME is a local copy every later row that has one overwrites it, so the
                    // last such row read wins; the next reload then filters by that value.
                    System.setProperty("wade.svc.pubtime", pubTime);
                }

                cfg.put(name, status);

                ServiceEntity entity = ServiceManager.find(name);
                if (null != entity) {
                    // 状态由DB表中存放的状态为准
                    if (!"U".equals(status)) {
                        // Any status other than exactly "U", including null, closes the service.
                        // For example, "E" sets status -1 and "U" sets status 1.
                        entity.setStatus(-1);
                    } else {
                        entity.setStatus(1);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("重设服务状态:" + name + ":" + entity.getStatus());
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Resources are closed innermost first, whether the query succeeded or threw.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

        return cfg;
    }

}
