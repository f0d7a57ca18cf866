package com.valvalio.biz.service.codecode;

import com.valvalio.biz.bean.codecode.CodeCodeBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

/**
 * 编码缓存
 *
 */
public class CodeCodeService extends BaseService
{
	private static final long serialVersionUID = -3463523523798441766L;

	public IDataset queryCrmCodeCodeData(IData data) throws Exception
	{
		CodeCodeBean bean = (CodeCodeBean) BeanManager.createBean(CodeCodeBean.class);
		IDataset datas = bean.queryCrmCodeCodeData();
		return datas;
	}

	public IDataset queryCrmCacheTablesData(IData data) throws Exception
	{
		CodeCodeBean bean = (CodeCodeBean) BeanManager.createBean(CodeCodeBean.class);
		IDataset datas = bean.queryCrmCacheTablesData();
		return datas;
	}

	public IDataset queryActCodeCodeData(IData data) throws Exception
	{

		CodeCodeBean bean = (CodeCodeBean) BeanManager.createBean(CodeCodeBean.class);
		IDataset datas = bean.queryActCodeCodeData();
		return datas;
	}

	public IDataset queryActCacheTablesData(IData data) throws Exception
	{

		CodeCodeBean bean = (CodeCodeBean) BeanManager.createBean(CodeCodeBean.class);
		IDataset datas = bean.queryActCacheTablesData();
		return datas;
	}

}
