/*
 * Exposes one service call that creates a PagePrivBean through BeanManager and returns its loaded
 * page privilege data; the incoming map is ignored.
 */
package com.valvalio.biz.service.safe;

import com.valvalio.biz.bean.safe.PagePrivBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

public class PagePrivService extends BaseService {

	private static final long serialVersionUID = 1L;

	public IDataset queryPagePrivs(IData map) throws Exception {
		PagePrivBean pagePrivBean = BeanManager.createBean(PagePrivBean.class);
		return pagePrivBean.loadPagePrivsData();
	}
}
