/*
 * Serves code data and cache-table lists for two separate groups, Crm and Act, with one method per
 * group and data kind. Each method ignores its request data, creates a new CodeCodeBean through
 * BeanManager and returns that bean's query result as it stands. No state is kept between calls,
 * so the four methods can be called in any order.
 */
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

	/**
	 * Crm code data; the Act counterpart further down uses the same bean but a separate query.
	 */
	public IDataset queryCrmCodeCodeData(IData data) throws Exception
	{
		CodeCodeBean bean = BeanManager.createBean(CodeCodeBean.class);
		return bean.queryCrmCodeCodeData();
	}

	/**
	 * Returns the list of Crm cache tables rather than their code values.
	 */
	public IDataset queryCrmCacheTablesData(IData data) throws Exception
	{
		CodeCodeBean bean = BeanManager.createBean(CodeCodeBean.class);
		return bean.queryCrmCacheTablesData();
	}

	public IDataset queryActCodeCodeData(IData data) throws Exception
	{

		CodeCodeBean bean = BeanManager.createBean(CodeCodeBean.class);
		return bean.queryActCodeCodeData();
	}

	public IDataset queryActCacheTablesData(IData data) throws Exception
	{

		CodeCodeBean bean = BeanManager.createBean(CodeCodeBean.class);
		return bean.queryActCacheTablesData();
	}

}
