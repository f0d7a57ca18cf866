/*
 * Reads the interface log configuration and records error reports, each time through a new LogBean
 * created by BeanManager. The configuration query ignores its input, while reportError passes the
 * whole request map to the bean.
 */
package com.valvalio.biz.service.log;

import com.valvalio.biz.bean.log.LogBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

/**
 * 获取接口日志配置
 * 
 */
public class LogService extends BaseService
{
	private static final long serialVersionUID = 1L;

	public IDataset queryLogCfg(IData data) throws Exception
	{
		LogBean bean = BeanManager.createBean(LogBean.class);
		return bean.queryLogCfg();
	}

	public IDataset reportError(IData data) throws Exception
	{
		LogBean bean = BeanManager.createBean(LogBean.class);
		bean.logErrorInfo(data);
		// Null is returned even after logging succeeds, so callers get no confirmation record.
		return null;
	}

}
