/*
 * Reads the first sheet of the uploaded workbook below its header row. Each row is either inserted
 * into TEST_IMPORT_STAFF as STAFF_ID and STAFF_NAME, or, when the name is empty, copied with a
 * reason into an in-memory error workbook. That workbook is written to the file CustomTaskInfo
 * names only when some row was rejected, and the task is then marked as in error with its counts.
 */
package com.valvalio.biz.task;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.database.dao.DAOManager;

/**
 * An application's own import: reads the workbook itself, puts the staff with a name into
 * TEST_IMPORT_STAFF and writes the others, with the reason, to the error workbook.
 */
public class StaffCustomImportTask extends CustomImportTaskExecutor {

    @Override
    public void executeImport(Map<String, Object> param, Workbook input, CustomTaskInfo info) throws Exception {
        // DataFormatter returns each cell as its displayed text and gives an empty string for an
        // absent cell, so a missing name cell counts as empty.
        DataFormatter text = new DataFormatter();
        Workbook errors = new HSSFWorkbook();
        Sheet errorSheet = errors.createSheet("错误");
        int right = 0;
        int wrong = 0;
        Sheet sheet = input.getSheetAt(0);
        // Row 0 is the header; getLastRowNum is the last row's index, hence the inclusive bound.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            String staffId = text.formatCellValue(row.getCell(0));
            String staffName = text.formatCellValue(row.getCell(1));
            if (staffName.length() == 0) {
                // Error rows start at index 0 with no header, one per rejected row in input order.
                Row error = errorSheet.createRow(wrong++);
                error.createCell(0).setCellValue(staffId);
                error.createCell(1).setCellValue("员工姓名不能为空");
                continue;
            }
            IData staff = new DataMap();
            staff.put("STAFF_ID", staffId);
            staff.put("STAFF_NAME", staffName);
            DAOManager.createDAO(BizDAO.class, "cen1").insert("TEST_IMPORT_STAFF", staff);
            right++;
        }
        if (wrong > 0) {
            OutputStream out = new FileOutputStream(info.getErrorFile());
            try {
                errors.write(out);
            } finally {
                out.close();
            }
            info.setError(true);
            // The error info is "stored,rejected"; for example, one named and one nameless row
            // give 1,1.
            info.setErrorInfo(right + "," + wrong);
        }
        errors.close();
    }
}
