/*
 * Returns BCC names, warning and hard thresholds and remarks from WD_BCC_CFG, keeping only rows
 * whose STATE is bound to "U".
 */
package com.valvalio.biz.bean.bcc;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.impl.BaseDAO;

/**
 * BCC配置信息查询DAO
 */
public class BccDAO extends BaseDAO {

	/**
	 * 查询BCC配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryBccCfg() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT BCC_NAME, WARN_THRESHOLD, HARD_THRESHOLD, REMARK");
		sql.append(" FROM WD_BCC_CFG WHERE STATE = ? ");
		return queryList(sql.toString(), new String[] { "U" });
	}
}
