/*
 * Stores a CODE_CODE statement whose table is written as the split-table marker {TD_S_STATIC}. It
 * runs the statement through BizDAO under AppInvoker, first with both binds and then in the parser
 * form without DATA_ID.
 */
package com.valvalio.biz.bean;

import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.session.app.AppInvoker;

public class BizDAOCodeCodeTest {

    @Test
    public void aStatementFoundByTableAndNameRunsWithItsSplitTableMarkersRewritten() throws Exception {
        // IS_CACHE 'N' and TTL 0 keep this row out of the result cache. REL_TAB_NAME keeps the
        // braces of the marker.
        update("insert into CODE_CODE (TAB_NAME, SQL_REF, SQL_STMT, VERSION, IS_CACHE, TTL, REL_TAB_NAME, REL_PARAM_NAME) "
                + "values ('TD_S_STATIC', 'SEL_TEST_SEX', ?, 1, 'N', 0, '{TD_S_STATIC}', 'TYPE_ID,DATA_ID')",
                "select DATA_NAME, 'at:DATA_ID' TAG from {TD_S_STATIC}\nwhere TYPE_ID = :TYPE_ID\nand DATA_ID = :DATA_ID");

        BizVisit visit = new BizVisit();
        visit.setSubSysCode("sys");
        visit.setStaffId("TEST0001");
        BizDAO dao = DAOManager.createDAO(BizDAO.class, "cen1");
        IData param = new DataMap();
        param.put("TYPE_ID", "SEX");
        param.put("DATA_ID", "M");

        IDataset rows = (IDataset) AppInvoker.invoke(visit, dao, "queryListByCodeCode",
                new Object[] { "TD_S_STATIC", "SEL_TEST_SEX", param }, 10);
        assertEquals(1, rows.size());
        assertEquals("男", rows.getData(0).getString("DATA_NAME"));
        // The quoted 'at:DATA_ID' comes back unchanged, so a colon name inside quotes is not bound
        // as a parameter.
        assertEquals("at:DATA_ID", rows.getData(0).getString("TAG"));

        // The line "and DATA_ID = :DATA_ID" is dropped, so only the TYPE_ID filter remains.
        param.remove("DATA_ID"); // the parser form drops the line whose value is missing
        rows = (IDataset) AppInvoker.invoke(visit, dao, "queryListByCodeCodeParser",
                new Object[] { "TD_S_STATIC", "SEL_TEST_SEX", param }, 10);
        // Without the DATA_ID line, both SEX rows of the seed data match.
        assertEquals(2, rows.size());
    }
}
