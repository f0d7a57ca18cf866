/*
 * Loads the ERROR_CODE mapping table by creating an ErrorCodeDAO on "cen1" and returning its rows.
 */
package com.valvalio.biz.bean.errcode;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.bean.BaseBean;

/**
 * ERROR_CODE表配置查询BEAN
 */
public class ErrorCodeBean extends BaseBean {

	/**
	 * 查询ERROR_CODE配置信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryErrorCodeData() throws Exception {
		ErrorCodeDAO dao = DAOManager.createDAO(ErrorCodeDAO.class, "cen1");
		return dao.queryErrorCodeData();
	}

}
