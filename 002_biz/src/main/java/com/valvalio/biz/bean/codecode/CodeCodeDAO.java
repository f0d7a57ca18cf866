/*
 * Holds two fixed read queries: CODE_CODE mappings that have SQL text, and CACHE_TABLES versions
 * for active rows.
 */
package com.valvalio.biz.bean.codecode;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.impl.BaseDAO;

/**
 * CODE2CODE表配置查询DAO
 */
public class CodeCodeDAO extends BaseDAO {

	/**
	 * 查询CODE2CODE配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryCodeCodeData() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT TAB_NAME, SQL_REF, SQL_STMT, REL_TAB_NAME, REL_PARAM_NAME, IS_CACHE, TTL");
		sql.append(" FROM CODE_CODE");
		sql.append(" WHERE SQL_STMT IS NOT NULL");
		// The statement has no placeholders, hence the empty parameter array. Rows with a null
		// SQL_STMT never appear.
		return queryList(sql.toString(), new String[0]);
	}

	/**
	 * 查询缓存表版本信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryCacheTablesData() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT TABLE_NAME, VERSION FROM CACHE_TABLES WHERE STATE = ? ");
		// The single placeholder is bound to "U", so only rows in that state are returned.
		return queryList(sql.toString(), new String[] { "U" });
	}
}
