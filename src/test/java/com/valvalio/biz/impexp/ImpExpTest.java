/*
 * Runs export and import tasks the way the page does. login() puts a staff's visit in VisitManager
 * and returns a BizImpExpAction, and run() starts a task built by params() and polls its JSON
 * progress until it reads 100. The final state gives status, hint and a downloadUrl whose fileId
 * names a stored workbook. store() writes a workbook through the shared file action for imports,
 * and rows() downloads one and reads its first sheet as text. The FTP server and TEST_IMPORT_STAFF
 * are set up once, and after each test the file action's visit and VisitManager are cleared.
 */
package com.valvalio.biz.impexp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.ServiceCalls;
import com.valvalio.biz.ftpmgr.LocalFtpServer;
import com.valvalio.biz.util.Utility;
import com.valvalio.common.data.IData;
import com.valvalio.common.util.IFileAction;
import com.valvalio.common.util.parser.ImpExpUtil;
import com.valvalio.web.view.VisitManager;

/** X1: export and import run as the page runs them: BizImpExpAction starts the task and reads its state. */
public class ImpExpTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Starts or reuses the loopback FTP server, which also points the LOCAL site at it, so
        // workbooks can be stored and downloaded.
        LocalFtpServer.start();
        // "if not exists" keeps the setup repeatable; the import tests empty the table themselves.
        ServiceCalls.update("create table if not exists TEST_IMPORT_STAFF (STAFF_ID VARCHAR2(20) primary key, "
                + "STAFF_NAME VARCHAR2(100), DEPART_ID VARCHAR2(20))");
    }

    @After
    public void logOut() {
        // The import/export manager's file action is one shared object, so a visit set on it by
        // store() or rows() would otherwise carry into the next test.
        ImpExpUtil.getImpExpManager().getFileAction().setVisit(null);
        VisitManager.clear();
    }

    /** Logs the staff in (the visit of the page's request) and returns the page's action. */
    public static BizImpExpAction login(String staffId) {
        VisitManager.setVisit(Utility.createVisitByHead(ServiceCalls.input(staffId).getHead(), "sys"));
        return new BizImpExpAction();
    }

    /** Starts the task as the page does and polls its state until it is done. */
    public static JSONObject run(BizImpExpAction action, Map<String, Object> params) throws Exception {
        // The task runs asynchronously; start returns the id that is used to read its progress.
        String id = action.start(params);
        // Up to 300 polls 100 ms apart, about 30 seconds, before the test fails and reports the
        // last progress it saw.
        for (int i = 0; i < 300; i++) {
            JSONObject state = JSONObject.fromObject(action.getProgressData(id));
            // Progress is compared as the string "100"; a failed task also reaches 100, with
            // status error, as the last test shows.
            if ("100".equals(state.getString("progress"))) {
                return state;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + params.get("serviceName") + " not done: " + action.getProgressData(id));
    }

    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Every task gets these defaults, the LOCAL site and the test_staff config; a key given in
        // keyValues replaces a default, as "config" does in the failure test.
        params.put("ftpSite", "LOCAL");
        params.put("config", "test_staff");
        // Keys and values come in pairs; with an odd count the last key has no value, and the i +
        // 1 bound skips it.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** A workbook of the cells, stored through the file action as the page stores an upload; returns its file id. */
    public static String store(IFileAction files, String ftpSite, String[][] cells) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet("员工");
        for (int r = 0; r < cells.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < cells[r].length; c++) {
                row.createCell(c).setCellValue(cells[r][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        // The upload takes the visit of the logged-in staff, so login() must run before store().
        files.setVisit(VisitManager.getVisit());
        // Imports read their workbooks from upload/import on the given site.
        return files.upload(new ByteArrayInputStream(out.toByteArray()), ftpSite, "upload/import", "员工.xlsx");
    }

    /** The first sheet's rows of a stored workbook, as text. */
    public static List<List<String>> rows(String fileId) throws Exception {
        return rows(ImpExpUtil.getImpExpManager().getFileAction(), fileId);
    }

    public static List<List<String>> rows(IFileAction files, String fileId) throws Exception {
        // The visit is set before download because the file action checks it.
        files.setVisit(VisitManager.getVisit());
        File file = files.download(fileId);
        List<List<String>> rows = new ArrayList<List<String>>();
        Workbook wb = WorkbookFactory.create(file);
        try {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<String>();
                // getLastCellNum is one past the last cell index, and a missing cell inside the
                // row is read as "", so the columns of each row stay in line; every cell is read
                // as a string.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    cells.add(row.getCell(c) == null ? "" : row.getCell(c).getStringCellValue());
                }
                rows.add(cells);
            }
        } finally {
            wb.close();
            // The downloaded copy is deleted in finally, after the workbook is closed.
            file.delete();
        }
        return rows;
    }

    public static String fileIdOf(String downloadUrl) {
        // Keeps only the value after fileId= up to the next &, so "download?fileId=F1&x=y" gives
        // "F1"; a URL without fileId= comes back whole.
        return downloadUrl.replaceAll(".*fileId=([^&]+).*", "$1");
    }

    @Test
    public void exportWritesTheQueryResultToAWorkbook() throws Exception {
        BizImpExpAction action = login("TEST0001");
        // Task 9001 is the export, and its result is written to a workbook named by fileName.
        JSONObject state = run(action, params("serviceName", "9001", "fileName", "员工.xlsx"));
        assertEquals("ok", state.getString("status"));

        // the log row, read through the service the page polls, names the stored workbook
        IData log = ServiceCalls.call("SYS_ImpExp_QueryLog", "TEST0001", "LOG_ID", state.getString("fileSerializeId"))
                .getData().first();
        assertEquals("9001", log.getString("TASK_ID"));
        // The log row, found by the state's fileSerializeId, holds the same file id that the
        // downloadUrl carries.
        assertEquals(fileIdOf(state.getString("downloadUrl")), log.getString("FILE_ID"));

        List<List<String>> rows = rows(log.getString("FILE_ID"));
        assertEquals(java.util.Arrays.asList("员工编码", "员工姓名", "部门编码"), rows.get(0));
        // The sheet has one header row plus one row per staff, so its data rows must match the
        // table's count.
        assertEquals(ServiceCalls.queryValue("select count(*) from TD_M_STAFF"), String.valueOf(rows.size() - 1));
        assertEquals("TEST0001", rows.get(1).get(0));
        assertEquals(ServiceCalls.queryValue("select STAFF_NAME from TD_M_STAFF where STAFF_ID = 'TEST0001'"), rows.get(1).get(1));
    }

    @Test
    public void importLoadsTheGoodRowsAndReportsTheBadOnes() throws Exception {
        // The table is emptied and then given IMP0003, so that row of the workbook is refused as
        // already present.
        ServiceCalls.update("delete from TEST_IMPORT_STAFF");
        ServiceCalls.update("insert into TEST_IMPORT_STAFF values ('IMP0003', '已有', '1')");
        BizImpExpAction action = login("TEST0001");

        // the workbook the user picked, stored first as the page does
        String fileId = store(ImpExpUtil.getImpExpManager().getFileAction(), "LOCAL", new String[][] {
                { "员工编码", "员工姓名", "部门编码" }, { "IMP0001", "张三", "00001" }, { "IMP0002", "", "00001" },
                { "IMP0003", "王五", "00002" }, { "IMP0004", "赵六", "00002" } });

        // Task 9002 imports the stored workbook named by fileId.
        JSONObject state = run(action, params("serviceName", "9002", "fileId", fileId));
        assertEquals("ok", state.getString("status"));
        // The four data rows split into two loaded (IMP0001, IMP0004) and two refused (IMP0002
        // with a blank name, IMP0003 already present), giving "2,2".
        assertEquals("2,2", state.getString("hint"));
        assertEquals("2", ServiceCalls.queryValue("select count(*) from TEST_IMPORT_STAFF where STAFF_ID in ('IMP0001', 'IMP0004')"));
        assertNull(ServiceCalls.queryValue("select STAFF_ID from TEST_IMPORT_STAFF where STAFF_ID = 'IMP0002'"));

        // the refused rows come back in a workbook with the reason of each
        List<List<String>> errors = rows(fileIdOf(state.getString("downloadUrl")));
        // The error workbook has a header row plus the two refused rows, each with its reason in
        // column 3 after the three data columns.
        assertEquals(3, errors.size());
        assertEquals("IMP0002", errors.get(1).get(0));
        assertTrue(errors.get(1).get(3), errors.get(1).get(3).contains("员工姓名"));
        assertEquals("IMP0003", errors.get(2).get(0));
        assertEquals("员工已存在", errors.get(2).get(3));
    }

    @Test
    public void streamedExportAndImportGoRowByRow() throws Exception {
        // The table is emptied so that the single name read at the end can only come from this
        // import.
        ServiceCalls.update("delete from TEST_IMPORT_STAFF");
        BizImpExpAction action = login("TEST0002");

        // the rows come from the database in segments of two
        JSONObject exported = run(action, params("serviceName", "9003", "fileName", "员工.xlsx"));
        // Task 9003 is the streamed export, and the downloadUrl in its state names the workbook.
        List<List<String>> rows = rows(fileIdOf(exported.getString("downloadUrl")));
        assertEquals(ServiceCalls.queryValue("select count(*) from TD_M_STAFF"), String.valueOf(rows.size() - 1));
        // The last row must hold the largest STAFF_ID, which checks that the segments of two
        // followed each other to the end.
        assertEquals(ServiceCalls.queryValue("select max(STAFF_ID) from TD_M_STAFF"), rows.get(rows.size() - 1).get(0));

        String fileId = store(ImpExpUtil.getImpExpManager().getFileAction(), "LOCAL", new String[][] {
                { "员工编码", "员工姓名", "部门编码" }, { "ADV0001", "张三", "0000A" }, { "ADV0002", "李四", "00002" } });
        JSONObject imported = run(action, params("serviceName", "9004", "fileId", fileId));
        // Of the two rows, ADV0001 is refused for its department code 0000A and ADV0002 is loaded,
        // so the hint is "1,1".
        assertEquals("1,1", imported.getString("hint"));
        assertEquals("李四", ServiceCalls.queryValue("select STAFF_NAME from TEST_IMPORT_STAFF"));
        List<List<String>> errors = rows(fileIdOf(imported.getString("downloadUrl")));
        assertEquals("ADV0001", errors.get(1).get(0));
        assertEquals("部门编码格式不正确", errors.get(1).get(3));
    }

    @Test
    public void aTaskThatFailsOrCannotBeSentIsReportedAsAnError() throws Exception {
        BizImpExpAction action = login("TEST0001");
        // An unknown config lets the task start and then fail, and the hint points to the server
        // log.
        JSONObject failed = run(action, params("serviceName", "9001", "config", "no_such_config"));
        assertEquals("error", failed.getString("status"));
        assertTrue(failed.getString("hint"), failed.getString("hint").startsWith("请查看后台日志"));

        // An unknown task id is refused when the task is dispatched, and the hint names the id.
        JSONObject unsent = run(action, params("serviceName", "NO_SUCH_TASK"));
        assertEquals("error", unsent.getString("status"));
        assertEquals("异步任务[NO_SUCH_TASK]调度失败,请联系系统管理员", unsent.getString("hint"));
    }
}
