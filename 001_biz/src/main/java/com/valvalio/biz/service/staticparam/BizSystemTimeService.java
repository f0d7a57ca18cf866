/*
 * Returns the time string that BaseDAO.getSysTime reports for the "cen1" data source, using a new
 * DAO per call and ignoring the request argument.
 */
package com.valvalio.biz.service.staticparam;

import com.valvalio.common.data.IData;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.database.dao.impl.BaseDAO;
import com.valvalio.service.BaseService;

public class BizSystemTimeService extends BaseService
{
	private static final long serialVersionUID = 776588765464274828L;
	

    public String getSysTime(IData data) throws Exception
    {
        BaseDAO dao = DAOManager.createDAO(BaseDAO.class, "cen1");
        return dao.getSysTime();
    }
}
