/*
 * Reads every TD_S_BIZENV row whose STATE is U, returning its parameter name, value and type.
 */
package com.valvalio.biz.bean.staticparam;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.impl.BaseDAO;

public class BizEnvDAO extends BaseDAO {
    public IDataset queryAllBizEnvData() throws Exception {
        return queryList("SELECT PARAM_NAME, PARAM_VALUE, PARAM_TYPE FROM TD_S_BIZENV WHERE STATE = ?", new String[] { "U" });
    }
}
