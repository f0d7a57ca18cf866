/*
 * Runs the three read-only queries behind PagePrivBean as fixed SQL with no bind parameters, each
 * returning its rows as a dataset.
 */
package com.valvalio.biz.bean.safe;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.impl.BaseDAO;

public class PagePrivDAO extends BaseDAO {
    public IDataset queryPagePrivs() throws Exception {
        String sql = "select PAGE_NAME, LISTEN_NAME, RIGHT_CODE from TD_S_PAGE_RIGHT where PAGE_STATUS = '1'";

        return queryList(sql, new String[0]);
    }

    public IDataset queryAjaxPrivs() throws Exception {
        String sql = "select CLASS_NAME, METHOD_NAME, RIGHT_CODE from TD_S_AJAX_RIGHT where AJAX_STATUS = '1'";

        return queryList(sql, new String[0]);
    }

    public IDataset queryPageModFiles() throws Exception {
        StringBuffer sql = new StringBuffer();

        // Joins each menu module to its function rights by MOD_CODE and leaves out modules of type
        // '3'; a module with several rights gives one row per right.
        sql.append(" select m.MOD_NAME,f.RIGHT_CODE from TD_S_MODFILE m, TD_M_FUNCRIGHT f ");
        sql.append(" where m.MOD_CODE = f.MOD_CODE  and not M.mod_type='3' ");

        return queryList(sql.toString(), new String[0]);
    }
}
