/*
 * Returns the error code data by creating an ErrorCodeBean through BeanManager and handing back
 * its query result as is; the input map is accepted but never consulted.
 */
package com.valvalio.biz.service.errcode;

import com.valvalio.biz.bean.errcode.ErrorCodeBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

public class ErrorCodeService extends BaseService {

    private static final long serialVersionUID = -2058882371233631778L;

    /**
     * 查询错误代码
     */
    public IDataset queryErrorCode (IData input) throws Exception
    {
        ErrorCodeBean dao = BeanManager.createBean(ErrorCodeBean.class);
        // No filter is passed, so every caller receives the same full set.
        return dao.queryErrorCodeData();
    }
}
