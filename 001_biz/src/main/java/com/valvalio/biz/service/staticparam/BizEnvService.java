/*
 * Returns every business-environment row from a BizEnvDAO created on the "cen1" data source for
 * each call; the incoming IData argument is never read.
 */
package com.valvalio.biz.service.staticparam;

import com.valvalio.biz.bean.staticparam.BizEnvDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.BaseService;

public class BizEnvService extends BaseService
{
	private static final long serialVersionUID = 776588765464274828L;
	
	
    public IDataset queryAllBizEnvData(IData data) throws Exception
    {
        BizEnvDAO bizEnv = DAOManager.createDAO(BizEnvDAO.class, "cen1");
        return bizEnv.queryAllBizEnvData();
    }
}
