package com.valvalio.biz.impexp;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.dao.DAOManager;

/** An application's export: the staff of the department in param DEPART_ID (all when blank), page by page. */
public class StaffExportTask extends ExportTaskExecutor {

    @Override
    public IDataset executeExport(IData param, Pagination pagin) throws Exception {
        IData values = new DataMap();
        // Without DEPART_ID, "%" makes LIKE match any non-null department.
        values.put("DEPART_ID", param.getString("DEPART_ID", "%"));
        // The pagination is handed on, so the export is read one page per call.
        return DAOManager.createDAO(BizDAO.class, "cen1").queryList(
                "select STAFF_ID, STAFF_NAME, DEPART_ID from TD_M_STAFF where DEPART_ID like :DEPART_ID order by STAFF_ID",
                values, pagin);
    }
}
