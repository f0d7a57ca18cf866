/*
 * Returns the table cache synchronization configuration by creating a BccBean through BeanManager
 * and handing back its query result unchanged; the request data passed in is never read.
 */
package com.valvalio.biz.service.bcc;

import com.valvalio.biz.bean.bcc.BccBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

/**
 * 获取缓存同步配置信息
 * 
 */
public class BCCService extends BaseService
{
	private static final long serialVersionUID = -7207749075257771927L;

	/**
	 * 功能: 查询表缓存同步配置信息
	 */
	public IDataset queryBccCfg(IData data) throws Exception
	{
		BccBean bean = BeanManager.createBean(BccBean.class);
		// The bean takes no arguments, so every caller gets the same full configuration set.
		return bean.queryBccCfg();
	}

}
