/*
 * Loads the mapping from client IP to client name for active rows (STATE 'U'), read over the
 * connection named cen1, for use as a read-only cache.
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
 * 客户端ip与客户端名称对应关系缓存
 */
public class ClientIpCache extends AbstractReadOnlyCache {
	private static final Logger LOG = LoggerFactory.getLogger(ClientIpCache.class);
	
	@Override
	public Map<String, Object> loadData() throws Exception {
		// On a query failure the error is logged and the rows read so far are returned, possibly
		// an empty map.
		Map<String, Object> rtn = new HashMap<>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			IConnectionManager manager = ConnectionManagerFactory.getConnectionManager();
			conn = manager.getConnection("cen1");
			stmt = conn.prepareStatement("SELECT IP, CLIENT_NAME FROM WD_BCC_CLIENTIP WHERE STATE = 'U'");
			rs = stmt.executeQuery();
			rs.setFetchSize(2000);
			while(rs.next()){
				String ip = rs.getString("IP");
				String clientName = rs.getString("CLIENT_NAME");
				// A repeated IP keeps the name from the last row read.
				rtn.put(ip, clientName);
			}
		} catch (Exception e) {
			LOG.error("流量控制,WD_BCC_CLIENTIP缓存数据加载异常!", e);
		} finally {
			// Closed in reverse order of opening; each may be null if an earlier step failed.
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
		LOG.info("流量控制,WD_BCC_CLIENTIP缓存共加载"+rtn.size()+"条数据。");
		return rtn;
	}

}
