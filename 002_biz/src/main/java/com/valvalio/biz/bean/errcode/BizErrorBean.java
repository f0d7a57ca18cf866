/*
 * Loads every active business error code by creating a BizErrorDAO on "cen1" and delegating to it.
 */
package com.valvalio.biz.bean.errcode;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.bean.BaseBean;

/**
 * bizerror表配置查询BEAN
 */
public class BizErrorBean extends BaseBean {

	/**
	 * 查询业务错误编码配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryAllBizErrorData() throws Exception {
		BizErrorDAO dao = DAOManager.createDAO(BizErrorDAO.class, "cen1");
		return dao.queryAllBizErrorData();
	}

}
