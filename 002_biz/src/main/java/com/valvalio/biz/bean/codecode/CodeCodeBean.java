/*
 * Runs the same two CodeCodeDAO queries against two data sources. The Crm-named methods use "cen1"
 * and the Act-named methods use "cen2", and each call creates a fresh DAO through DAOManager, so
 * both databases must hold CODE_CODE and CACHE_TABLES.
 */
package com.valvalio.biz.bean.codecode;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.bean.BaseBean;

/**
 * CODE2CODE表配置查询BEAN
 */
public class CodeCodeBean extends BaseBean {

	/**
	 * 查询CODE2CODE配置信息（cen1）
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryCrmCodeCodeData() throws Exception {
		CodeCodeDAO dao = DAOManager.createDAO(CodeCodeDAO.class, "cen1");
		return dao.queryCodeCodeData();
	}

	/**
	 * 查询缓存表版本信息（cen1）
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryCrmCacheTablesData() throws Exception {
		CodeCodeDAO dao = DAOManager.createDAO(CodeCodeDAO.class, "cen1");
		return dao.queryCacheTablesData();
	}

	/**
	 * 查询CODE2CODE配置信息（cen2）
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryActCodeCodeData() throws Exception {
		// Only the data source name differs from queryCrmCodeCodeData.
		CodeCodeDAO dao = DAOManager.createDAO(CodeCodeDAO.class, "cen2");
		return dao.queryCodeCodeData();
	}

	/**
	 * 查询缓存表版本信息（cen2）
	 * 
	 * @return
	 * @throws Exception
	 */
	public IDataset queryActCacheTablesData() throws Exception {
		CodeCodeDAO dao = DAOManager.createDAO(CodeCodeDAO.class, "cen2");
		return dao.queryCacheTablesData();
	}

}
