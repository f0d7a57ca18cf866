/*
 * Imports a whole dataset at once. Each row whose STAFF_ID is already in TEST_IMPORT_STAFF gets an
 * IMPORT_ERROR reason and goes into the returned refused dataset, and every other row is inserted.
 */
package com.valvalio.biz.impexp;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.database.dao.impl.BaseDAO;
import com.valvalio.database.dao.DAOManager;

/** An application's import: rows into TEST_IMPORT_STAFF; a staff already there is refused. */
public class StaffImportTask extends ImportTaskExecutor {

    @Override
    public IDataset executeImport(IData param, IDataset source) throws Exception {
        BaseDAO dao = DAOManager.createDAO(BizDAO.class, "cen1");
        IDataset refused = new DatasetList();
        for (Object o : source) {
            IData row = (IData) o;
            // A non-null result from the primary-key lookup means the staff exists, so the row is
            // refused rather than inserted a second time.
            if (dao.queryByPK("TEST_IMPORT_STAFF", new String[] { "STAFF_ID" }, new String[] { row.getString("STAFF_ID") }) != null) {
                row.put("IMPORT_ERROR", "员工已存在");
                refused.add(row);
            } else {
                dao.insert("TEST_IMPORT_STAFF", row);
            }
        }
        // Only refused rows are returned; an empty dataset means every row was inserted.
        return refused;
    }
}
