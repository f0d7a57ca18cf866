/*
 * Reads active concurrency limits, the rows with STATE 'U', from WD_SVC_CONCURRENCE on the cen1
 * connection. While loading, it also pushes each limit into the matching registered ServiceEntity.
 * The returned map holds SVC_CODE to the raw CONCURRENCE text. The entity gets the parsed
 * threshold and an open or closed status derived from its sign.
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

public class SvcBccCfgCache extends AbstractReadOnlyCache {

    private static final Logger log = Logger.getLogger(SvcBccCfgCache.class);

    @SuppressWarnings("deprecation")
    public Map<String, Object> loadData() throws Exception {
        Map<String, Object> cfg = new HashMap<String, Object>();

        DBConnection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT T.SVC_CODE, T.CONCURRENCE");
        sql.append(" FROM WD_SVC_CONCURRENCE T");
        sql.append(" WHERE T.STATE='U'");

        try {
            conn = new DBConnection("cen1", false, false);
            if (log.isDebugEnabled()) {
                log.debug("SQL：" + sql.toString());
            }

            stmt = conn.prepareStatement(sql.toString());

            rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString("SVC_CODE");
                String bcc = rs.getString("CONCURRENCE");
                // The map entry is written before parsing. A non-numeric CONCURRENCE for a
                // registered service is still cached, but Long.parseLong then throws, which aborts
                // the load after the finally block runs.
                cfg.put(name, bcc);

                ServiceEntity entity = ServiceManager.find(name);
                // A service with no registered entity is only cached, and nothing else changes for
                // it.
                if (entity != null) {
                    long bccValue = Long.parseLong(bcc);
                    entity.setThreshold(bccValue);

                    // 并发阀值为负数时关闭服务
                    if (bccValue < 0) {
                        entity.setStatus(-1);
                    } else {
                        // Zero counts as non-negative, so CONCURRENCE "0" gives threshold 0 and
                        // status 1, while "-1" gives status -1.
                        entity.setStatus(1);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("重设服务并发阀值:" + name + ":" + entity.getThreshold());
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Resources are closed innermost first, on success and on failure alike.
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
