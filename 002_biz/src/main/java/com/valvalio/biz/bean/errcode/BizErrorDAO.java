/*
 * Reads error code, info and level from TD_S_BIZERR, restricted to rows whose STATE is bound to
 * "U".
 */
package com.valvalio.biz.bean.errcode;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.impl.BaseDAO;

/**
 * bizerror表配置查询DAO
 */
public class BizErrorDAO extends BaseDAO {

	/**
	 * 查询业务错误编码配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryAllBizErrorData() throws Exception {
		return queryList("SELECT ERROR_CODE, ERROR_INFO, ERROR_LEVEL FROM TD_S_BIZERR WHERE STATE = ?", new String[] { "U" });
	}
}
