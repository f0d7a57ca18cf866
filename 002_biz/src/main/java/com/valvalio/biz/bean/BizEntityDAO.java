/*
 * Base DAO for BOEntity types whose connection is resolved from the current session's subsystem
 * code at construction. Both constructors compute the connection name in a static helper before
 * calling super, then attach a logger and tracer looked up for the runtime class. getEntities
 * builds a select from the entity's SQL mapper plus a caller-supplied condition and runs it
 * through executeQueryByParam. That method turns parameter values into strings for executeQuery.
 * The executeUpdate overloads hand updates to a separate BizDAO.
 */
package com.valvalio.biz.bean;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.service.BizDAOTracer;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.logger.AbstractLogger;
import com.valvalio.common.logger.Logger;
import com.valvalio.common.trace.AbstractTracer;
import com.valvalio.common.trace.Tracer;
import com.valvalio.database.config.DBRouteCfg;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.database.dao.impl.BaseEntityDAO;
import com.valvalio.database.jdbc.IResultSetReader;
import com.valvalio.database.orm.bo.BOEntity;
import com.valvalio.database.orm.err.BOException;
import com.valvalio.database.orm.sql.SQLMapperFactory;
import com.valvalio.database.orm.util.BOUtil;
import com.valvalio.service.session.SessionManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务实体会话基类
 * 
 */
@Logger(logger = BizDAOLogger.class)
@Tracer(tracer = BizDAOTracer.class)
public class BizEntityDAO<T extends BOEntity> extends BaseEntityDAO<T> {

	public BizEntityDAO() {
		// The lookup is a static call because nothing can run before super(...). A null route
		// means the subsystem's default connection, and a current visit must exist whose type is
		// BizVisit, or the cast in getVisit fails.
		super(getConnectionName(null));
		// getClass() is the concrete subclass, so each subclass gets its own logger and tracer
		// rather than ones keyed to BizEntityDAO.
		setLogger(AbstractLogger.getLogger(getClass()), this);
		setTracer(AbstractTracer.getTracer(getClass()));
	}

	public BizEntityDAO(String routeId) {
		super(getConnectionName(routeId));
		setLogger(AbstractLogger.getLogger(getClass()), this);
		setTracer(AbstractTracer.getTracer(getClass()));
	}

	/**
	 * 获取连接名称
	 * 
	 * @return
	 */
	private static String getConnectionName(String routeId) {
		// 子系统编码
		String subSysCode = getVisit().getSubSysCode();
		// A null or empty routeId uses the default connection. Any other value is looked up inside
		// the route group configured for the subsystem, so the group must exist as well as the
		// route.
		if (null == routeId || "".equals(routeId)) {
			// 获取默认连接名称
			String connName = DBRouteCfg.getDefault(subSysCode);
			// A missing or empty configured value is reported as NullPointerException with the
			// subsystem code, rather than passing an empty name to super.
			if (null == connName || connName.length() == 0) { // 确保默认连接名不为空
				throw new NullPointerException("根据子系统编码获取默认连接名为空，子系统编码为：" + subSysCode);
			}
			return connName;
		} else {
			// 路由组名
			String routeGrpName = DBRouteCfg.getGroup(subSysCode);
			if (null == routeGrpName || routeGrpName.length() == 0) {
				throw new NullPointerException("根据子系统获取路由组为空，子系统编码为：" + subSysCode);
			}
			// 数据源
			String ds = DBRouteCfg.getRoute(routeGrpName, routeId);
			// The route exists in the group but maps to nothing, so the message names both the
			// route and the subsystem.
			if (null == ds || ds.length() == 0) {
				throw new NullPointerException("根据路由" + routeId + "获取连接名为空，子系统编码为：" + subSysCode);
			}
			return ds;
		}
	}

	public static BizVisit getVisit() {
		return (BizVisit) SessionManager.getInstance().getVisit();
	}

	/**
	 * The entity instance exists only to obtain its mapper and select text, and a BOException is
	 * rethrown as SQLException carrying its error info. synSQL is appended after " WHERE " as
	 * given, so it must be a bare condition without the keyword.
	 */
	public <Rs extends Serializable, Row extends Serializable> Rs getEntities(Class<? extends BOEntity> entityClass, IResultSetReader<Rs, Row> rsReader, StringBuilder synSQL, Map<String, Object> parameter, Pagination pagin)
			throws SQLException {
		BOEntity bo = null;
		try {
			bo = BOUtil.create(entityClass, null);
		} catch (BOException e) {
			throw new SQLException(e.getErrInfo());
		}
		StringBuilder sql = new StringBuilder(100);
		sql.append(SQLMapperFactory.getMapper(bo).select(bo, null, false));
		sql.append(" WHERE ").append(synSQL.toString());
		return executeQueryByParam(rsReader, sql.toString(), parameter, pagin);
	}

	/**
	 * Each value is converted with String.valueOf, so a null value arrives as the text "null" and
	 * a number 5 as "5". A null parameter map throws NullPointerException before any query runs.
	 */
	protected <Rs extends Serializable, Row extends Serializable> Rs executeQueryByParam(IResultSetReader<Rs, Row> rsReader, String sql, Map<String, Object> parameter, Pagination pagin) throws SQLException {
		Map<String, String> param = new HashMap<String, String>();
		for (Map.Entry<String, Object> item : parameter.entrySet()) {
			param.put(item.getKey(), String.valueOf(item.getValue()));
		}
		return executeQuery(rsReader, sql, param, pagin);
	}

	@SuppressWarnings("deprecation")
	public long executeUpdate(String dataSourceName, String sql, Map<String, Object> parameter) throws Exception {
		// Each call creates a fresh BizDAO for the named data source and wraps the parameters in a
		// DataMap.
		BizDAO dao = DAOManager.createDAO(BizDAO.class, dataSourceName);
		return dao.executeUpdate(sql, new DataMap(parameter));
	}

	@SuppressWarnings("deprecation")
	public long executeUpdate(String sql, Map<String, Object> parameter) throws Exception {
		// Same as the overload above, but on this DAO's own data source name.
		BizDAO dao = DAOManager.createDAO(BizDAO.class, getDataSourceName());
		return dao.executeUpdate(sql, new DataMap(parameter));
	}

}
