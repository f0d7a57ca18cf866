/*
 * Loads flow control rules from active rows of WD_BCC_FLOWCTRL into a map for a read-only cache,
 * each rule holding a client, a service and two per-minute thresholds. ServiceClientIPIntercept
 * reads these rules by the same composite key.
 */
package com.valvalio.biz.bcc.service;

import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.database.dbconn.ConnectionManagerFactory;
import com.valvalio.database.dbconn.IConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流量控制配置缓存加载类
 */
public class FlowCtrlCache extends AbstractReadOnlyCache {
	private static final Logger LOG = LoggerFactory.getLogger(FlowCtrlCache.class);
	
	@Override
	public Map<String, Object> loadData() throws Exception {
		// As in ClientIpCache, a failure is logged and the rules read so far are returned.
		Map<String, Object> rtn = new HashMap<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			IConnectionManager manager = ConnectionManagerFactory.getConnectionManager();
			conn = manager.getConnection("cen1");
			stmt = conn.prepareStatement("SELECT CLIENT_NAME, SERVICE_NAME, WARN_THRESHOLD, HARD_THRESHOLD FROM WD_BCC_FLOWCTRL WHERE STATE = 'U'");
			rs = stmt.executeQuery();
			rs.setFetchSize(2000);
			while(rs.next()){
				String clientName = rs.getString("CLIENT_NAME");
				String serviceName = rs.getString("SERVICE_NAME");
				// JDBC getLong yields 0 for a SQL NULL, so a missing threshold becomes 0.
				long warnThreshold = rs.getLong("WARN_THRESHOLD");
				long hardThreshold = rs.getLong("HARD_THRESHOLD");
				FlowCtrlCfg cfg = new FlowCtrlCfg();
				cfg.clientName = clientName;
				cfg.serviceName = serviceName;
				cfg.warnThreshold = warnThreshold;
				cfg.hardThreshold = hardThreshold;
				// The key joins client and service with a dash, e.g. client A and service query
				// give "A-query"; a repeated pair keeps the last row.
				rtn.put(clientName + "-" + serviceName, cfg);
			}
		} catch (Exception e) {
			LOG.error("流量控制,缓存数据加载异常!", e);
		} finally {
			if(null != rs){
				rs.close();
			}
			if(null != stmt){
				stmt.close();
			}
			if(null != conn){
				conn.close();
			}
		}
		LOG.info("并发控制缓存共加载"+rtn.size()+"条规则。");
		return rtn;
	}

	/**
	 * Plain holder of one rule; its fields are set directly by loadData.
	 */
	public static class FlowCtrlCfg{
		public String clientName;
		public String serviceName;
		public long warnThreshold;
		public long hardThreshold;
	}
}
