/*
 * Returns every business error code record by creating a BizErrorBean through BeanManager and
 * passing back its query result unchanged; no filter is taken from the request.
 */
package com.valvalio.biz.service.errcode;

import com.valvalio.biz.bean.errcode.BizErrorBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

public class BizErrorService extends BaseService {

	private static final long serialVersionUID = -7894673562184438895L;

	/**
     * 查询错误代码
     */
    public IDataset queryAllBizErrorData (IData data) throws Exception
    {
        BizErrorBean dao = BeanManager.createBean(BizErrorBean.class);
        // The bean query takes no arguments, so the request data has no effect on the result.
        return dao.queryAllBizErrorData();
    }
}
