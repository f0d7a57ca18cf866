/*
 * Runs a custom import end to end. A two-row workbook is stored through the FTP gateway site
 * GW_LOCAL and the import is run through BizImpExpAction. Its state, the stored staff, the log row
 * and the error workbook are then read back. Login and logout reuse ImpExpTest, whose setUp must
 * run once before any test here.
 */
package com.valvalio.biz.task;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.ServiceCalls;
import com.valvalio.biz.ftpmgr.FtpGWFileAction;
import com.valvalio.biz.impexp.BizImpExpAction;
import com.valvalio.biz.impexp.ImpExpTest;

/** X1: an application's own import through the FTP gateway, its result read back as the page reads it. */
public class CustomImportTaskTest {

    @BeforeClass
    public static void setUp() throws Exception {
        ImpExpTest.setUp();
    }

    @After
    public void logOut() {
        new ImpExpTest().logOut();
    }

    @Test
    public void customImportStoresItsErrorWorkbookAndReportsItsState() throws Exception {
        // Emptying the table first means the name read back can only come from this run.
        ServiceCalls.update("delete from TEST_IMPORT_STAFF");
        BizImpExpAction action = ImpExpTest.login("TEST0001");
        FtpGWFileAction gateway = new FtpGWFileAction();
        // The first row is the header; CUS0002 has an empty name and is the row expected to be
        // rejected.
        String fileId = ImpExpTest.store(gateway, "GW_LOCAL", new String[][] { { "员工编码", "员工姓名" },
                { "CUS0001", "张三" }, { "CUS0002", "" } });

        JSONObject state = ImpExpTest.run(action, ImpExpTest.params("serviceName", "9005", "fileId", fileId,
                "ftpSite", "GW_LOCAL"));
        assertEquals("ok", state.getString("status"));
        // The hint 1,1 means one row stored and one rejected.
        assertEquals("1,1", state.getString("hint"));
        assertEquals("张三", ServiceCalls.queryValue("select STAFF_NAME from TEST_IMPORT_STAFF where STAFF_ID = 'CUS0001'"));
        // fileSerializeId is the key of this import's row in TL_M_IMPEXP_LOG.
        assertEquals("9005", ServiceCalls.queryValue("select TASK_ID from TL_M_IMPEXP_LOG where LOG_ID = ?",
                state.getString("fileSerializeId")));

        // The error workbook is fetched from the gateway by the file id inside downloadUrl; it has
        // no header, so its first row is the rejected staff.
        List<List<String>> errors = ImpExpTest.rows(gateway, ImpExpTest.fileIdOf(state.getString("downloadUrl")));
        assertEquals("CUS0002", errors.get(0).get(0));
        assertEquals("员工姓名不能为空", errors.get(0).get(1));
    }
}
