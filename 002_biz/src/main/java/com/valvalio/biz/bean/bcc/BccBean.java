/*
 * Reads active BCC configuration by creating a BccDAO on the "cen1" data source and returning its
 * dataset.
 */
package com.valvalio.biz.bean.bcc;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.bean.BaseBean;

/**
 * BCC配置信息查询BEAN
 */
public class BccBean extends BaseBean {

	/**
	 * 查询BCC配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryBccCfg() throws Exception {
		BccDAO dao = DAOManager.createDAO(BccDAO.class, "cen1");
		return dao.queryBccCfg();
	}
}
