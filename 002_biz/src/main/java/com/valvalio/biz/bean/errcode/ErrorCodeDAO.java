/*
 * Reads application and interface result codes with their subsystem, mode, info and remark from
 * TD_S_ERRITFCODE, with no filter, so every row is returned.
 */
package com.valvalio.biz.bean.errcode;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.impl.BaseDAO;

/**
 * ERROR_CODE表配置查询DAO
 */
public class ErrorCodeDAO extends BaseDAO {

	/**
	 * 查询ERROR_CODE配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryErrorCodeData() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT APP_RSCODE, SUBSYS_CODE, IN_MODE_CODE, ITF_RSCODE, APP_RSINFO, REMARK");
		sql.append(" FROM TD_S_ERRITFCODE");
		return queryList(sql.toString(), new String[0]);
	}
}
