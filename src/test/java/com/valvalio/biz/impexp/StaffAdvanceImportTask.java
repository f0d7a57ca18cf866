/*
 * Streams an import. The IDealData returned by getImportDealData receives each row and counts it.
 * A row with IMPORT_ERROR set is kept in the task's refused list, and any other row is inserted
 * into TEST_IMPORT_STAFF. getErrorResultDatas then wraps that list as the error report.
 */
package com.valvalio.biz.impexp;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.IDealData;
import com.valvalio.common.util.IResultData;
import com.valvalio.common.util.impl.DefaultResultData;
import com.valvalio.database.dao.DAOManager;

/** An application's streamed import: each good row into TEST_IMPORT_STAFF, each refused row to the error report. */
public class StaffAdvanceImportTask extends AdvanceImportTaskExecutor {

    /**
     * The row handler and the error report of this task instance share this list, so the report
     * holds the rows refused so far.
     */
    private final IDataset refused = new DatasetList();

    @Override
    public IDealData getImportDealData() {
        return new IDealData() {
            private long count;

            public void deal(IData row, IData sheet) throws Exception {
                // Every row is counted, refused ones included.
                count++;
                if (row.getString("IMPORT_ERROR") != null) {
                    refused.add(row);
                } else {
                    DAOManager.createDAO(BizDAO.class, "cen1").insert("TEST_IMPORT_STAFF", row);
                }
            }

            public long getCount() {
                return count;
            }
        };
    }

    @Override
    public IResultData[] getErrorResultDatas() {
        return new IResultData[] { new DefaultResultData(refused) };
    }
}
