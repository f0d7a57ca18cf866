/*
 * Holds the service-privilege query entry point as a stub: the parameter map is never read, and
 * each call builds a fresh DatasetList.
 */
package com.valvalio.biz.service.safe;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.service.BaseService;

/**
 * Service权限接口
 */
public class ServicePrivService extends BaseService {

	private static final long serialVersionUID = 1L;

	/**
	 * 查询Service权限，当前始终返回空列表
	 * @param pd
	 * @return
	 * @throws Exception
	 */
	public IDataset queryServicePrivs(IData pd) throws Exception {
		return new DatasetList();
	}
}
