// Stand-in for the framework class com.valvalio.common.util.parser.ImpExpUtil (the framework itself is not available).
package com.valvalio.common.util.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.AbstractImpExpManager;
import com.valvalio.common.util.IDealData;
import com.valvalio.common.util.IFileAction;
import com.valvalio.common.util.IResultData;
import com.valvalio.common.util.impl.DefaultResultData;

/**
 * Reads and writes import/export files (Excel through POI: .xlsx, or .xls when a name asks for it;
 * delimited text on import) and moves them through the file action of the import/export manager.
 * Sheets follow the {@link ExcelConfig} layout by position. posX is the first column, posY the first
 * row of the table (its title row when the sheet has one). Settings: {@code impexp.manager},
 * {@code impexp.work.dir}, {@code impexp.export.path}, {@code impexp.ftp.site},
 * {@code impexp.download.url}.
 */
@SuppressWarnings("unchecked")
public final class ImpExpUtil {

    /** The row key that carries why an imported row was refused. */
    public static final String ERROR_COLUMN = "IMPORT_ERROR";

    /** Title of the refusal column in error files. */
    public static final String ERROR_TITLE = "错误原因";

    /** writeExcelData mode bit: write a title row of the column descriptions. */
    public static final int WRITE_HEADER = 1;

    /** writeExcelData mode bit: add the refusal column. */
    public static final int WRITE_ERROR = 2;

    private static AbstractImpExpManager manager;

    private ImpExpUtil() {
    }

    /** The manager of class setting impexp.manager (default com.valvalio.biz.impexp.BizImpExpManager), one instance. */
    public static synchronized AbstractImpExpManager getImpExpManager() {
        if (manager == null) {
            String name = GlobalCfg.getProperty("impexp.manager", "com.valvalio.biz.impexp.BizImpExpManager").trim();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = ImpExpUtil.class.getClassLoader();
                }
                manager = (AbstractImpExpManager) Class.forName(name, true, loader).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create the import/export manager " + name + ": " + e, e);
            }
        }
        return manager;
    }

    /** The link the file servlet serves a stored file at: attach?action=download&fileId=..&realName=.. */
    public static String getDownloadPath(String fileId, String fileName) throws Exception {
        String charset = GlobalCfg.getCharset();
        return GlobalCfg.getProperty("impexp.download.url", "attach") + "?action=download&fileId="
                + URLEncoder.encode(fileId == null ? "" : fileId, charset) + "&realName="
                + URLEncoder.encode(fileName == null ? "" : fileName, charset);
    }

    // ------------------------------------------------------------------ export

    /**
     * Writes the datasets, one sheet each, laid out by the configuration in param "config" (or by
     * the keys of the rows without one), stores the workbook through the file action in the site of
     * param "ftpSite" and returns its file id.
     */
    public static String beginExport(String taskLogId, IData param, String fileName, IDataset[] source)
            throws Exception {
        progress(taskLogId, "0");
        String name = exportName(fileName, taskLogId);
        List<IData> sheets = ExcelConfig.getSheets(param == null ? null : param.getString("config"));
        File file = newWorkFile(null, taskLogId, isXls(name));
        writeDatasets(file, source, sheets, WRITE_HEADER, intOf(param, "posX"), intOf(param, "posY"));
        try {
            String fileId = store(file, param, null, name);
            progress(taskLogId, "100");
            return fileId;
        } finally {
            file.delete();
        }
    }

    /**
     * Writes the datasets into a workbook file under the work directory (dir below it, a new name
     * when fileName is null) and returns the file; the caller removes it. mode: WRITE_HEADER and/or
     * WRITE_ERROR.
     */
    public static File writeExcelData(IDataset[] data, String dir, String fileName, List<?> sheets, int mode,
            int posX, int posY) throws Exception {
        File file;
        if (fileName == null || fileName.trim().length() == 0) {
            file = newWorkFile(dir, "impexp", false);
        } else {
            file = new File(workDir(dir), new File(fileName.trim()).getName());
        }
        writeDatasets(file, data, sheetList(sheets), mode, posX, posY);
        return file;
    }

    /**
     * Exports result data, one sheet each, laid out by the named configuration; with a model (a
     * classpath workbook, looked up like a configuration) the data go into its sheets from row posY
     * without a title row. The deal, when given, sees each row before it is written. sheetRows caps
     * the data rows of one sheet (-1: as many as the format takes); more rows go on to a new sheet.
     */
    public static String beginExportAdvanceExcel(String taskLogId, String fileName, IData param, String ftpSite,
            String config, String model, IResultData[] datas, IDealData deal, int sheetRows, int posX, int posY)
            throws Exception {
        return exportResults(taskLogId, fileName, param, ftpSite, ExcelConfig.getSheets(config), model, datas, deal,
                WRITE_HEADER, sheetRows, posX, posY);
    }

    /**
     * Exports result data with the configuration of param "config" into the site of param "ftpSite";
     * rows that carry {@code IMPORT_ERROR} show it in a refusal column (this is how error reports
     * are written).
     */
    public static String beginExportAdvanceExcel(String taskLogId, IData param, String fileName,
            IResultData[] datas, IDealData deal) throws Exception {
        return exportResults(taskLogId, fileName, param, null,
                ExcelConfig.getSheets(param == null ? null : param.getString("config")), null, datas, deal,
                WRITE_HEADER | WRITE_ERROR, -1, 0, 0);
    }

    private static String exportResults(String taskLogId, String fileName, IData param, String ftpSite,
            List<IData> sheets, String model, IResultData[] datas, IDealData deal, int mode, int sheetRows, int posX,
            int posY) throws Exception {
        progress(taskLogId, "0");
        String name = exportName(fileName, taskLogId);
        boolean hasModel = model != null && model.trim().length() > 0;
        Workbook wb = hasModel ? openModel(model) : newWorkbook(isXls(name));
        File file = newWorkFile(null, taskLogId, wb instanceof HSSFWorkbook);
        try {
            int count = datas == null ? 0 : datas.length;
            for (int i = 0; i < count; i++) {
                IResultData data = datas[i];
                if (data == null) {
                    continue;
                }
                IData sheet = i < sheets.size() ? sheets.get(i) : null;
                List<IData> columns = columnsOf(sheet);
                Sheet template = hasModel && i < wb.getNumberOfSheets() ? wb.getSheetAt(i) : null;
                SheetWriter writer = new SheetWriter(wb, template, titleOf(sheet, i), columns, mode, posX, posY,
                        sheetRows);
                try {
                    while (data.hasNext()) {
                        IData row = new DataMap();
                        List<String> names = data instanceof DefaultResultData
                                ? ((DefaultResultData) data).getColumnNames() : null;
                        if (names != null && !names.isEmpty()) {
                            for (String n : names) {
                                row.put(n, data.get(n));
                            }
                        } else if (columns != null) {
                            for (IData column : columns) {
                                row.put(column.getString("name"), data.get(column.getString("name")));
                            }
                        } else {
                            throw new IllegalArgumentException("export of sheet " + (i + 1)
                                    + " needs a column configuration");
                        }
                        if (deal != null) {
                            deal.deal(row, sheet);
                        }
                        writer.add(row);
                    }
                } finally {
                    data.close();
                }
                writer.finish();
            }
            if (wb.getNumberOfSheets() == 0) {
                wb.createSheet("Sheet1");
            }
            save(wb, file);
            String fileId = store(file, param, ftpSite, name);
            progress(taskLogId, "100");
            return fileId;
        } finally {
            close(wb);
            file.delete();
        }
    }

    // ------------------------------------------------------------------ import

    /**
     * Reads the stored file into rows per sheet. The result holds "sheet" (IData[], the sheet
     * configurations), "right" and "error" (IDataset[], one per sheet; an error row carries its
     * reason under IMPORT_ERROR), "rightCount" and "errorCount". txtSplit separates the columns of
     * a text file (default ",").
     */
    public static IData beginImport(String serializeId, String fileId, List<?> sheets, int posX, int posY,
            String txtSplit) throws Exception {
        progress(serializeId, "0");
        final List<IDataset> right = new ArrayList<IDataset>();
        final List<IDataset> error = new ArrayList<IDataset>();
        final int[] counts = new int[2];
        File file = fetch(fileId);
        List<IData> used;
        try {
            used = readFile(file, sheetList(sheets), posX, posY, txtSplit, new RowVisitor() {
                public void visit(int index, IData sheet, IData row, String reason) {
                    while (right.size() <= index) {
                        right.add(new DatasetList());
                        error.add(new DatasetList());
                    }
                    if (reason == null) {
                        right.get(index).add(row);
                        counts[0]++;
                    } else {
                        row.put(ERROR_COLUMN, reason);
                        error.get(index).add(row);
                        counts[1]++;
                    }
                }
            });
        } finally {
            release(file);
        }
        while (right.size() < used.size()) {
            right.add(new DatasetList());
            error.add(new DatasetList());
        }
        IData result = new DataMap();
        result.put("sheet", used.toArray(new IData[used.size()]));
        result.put("right", right.toArray(new IDataset[right.size()]));
        result.put("error", error.toArray(new IDataset[error.size()]));
        result.put("rightCount", counts[0]);
        result.put("errorCount", counts[1]);
        progress(serializeId, "100");
        return result;
    }

    /**
     * Reads the stored file and hands every row to the deal (a refused row carries its reason under
     * IMPORT_ERROR). Returns "rightCount" and "errorCount" of the column rules.
     */
    public static IData beginImportAdvanceExcel(String taskLogId, String fileId, List<?> sheets,
            final IDealData deal, int posX, int posY) throws Exception {
        progress(taskLogId, "0");
        final int[] counts = new int[2];
        File file = fetch(fileId);
        try {
            readFile(file, sheetList(sheets), posX, posY, null, new RowVisitor() {
                public void visit(int index, IData sheet, IData row, String reason) throws Exception {
                    if (reason != null) {
                        row.put(ERROR_COLUMN, reason);
                    }
                    counts[reason == null ? 0 : 1]++;
                    if (deal != null) {
                        deal.deal(row, sheet);
                    }
                }
            });
        } finally {
            release(file);
        }
        IData result = new DataMap();
        result.put("rightCount", counts[0]);
        result.put("errorCount", counts[1]);
        progress(taskLogId, "100");
        return result;
    }

    // ------------------------------------------------------------------ files and settings

    private static void progress(String id, String value) {
        if (id != null) {
            getImpExpManager().updateStatus(id, "progress", value);
        }
    }

    private static int intOf(IData param, String key) {
        String value = param == null ? null : param.getString(key);
        return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
    }

    private static boolean isXls(String name) {
        return name != null && name.toLowerCase().endsWith(".xls");
    }

    private static String exportName(String fileName, String taskLogId) {
        String name = fileName == null ? "" : new File(fileName.trim()).getName();
        if (name.length() == 0) {
            name = "export_" + (taskLogId == null ? String.valueOf(System.currentTimeMillis()) : taskLogId);
        }
        return name.indexOf('.') == -1 ? name + ".xlsx" : name;
    }

    private static File workDir(String dir) throws IOException {
        File root = new File(GlobalCfg.getProperty("impexp.work.dir", "target/impexp")).getAbsoluteFile();
        File target = root;
        if (dir != null && dir.replace('\\', '/').replaceAll("^/+", "").length() > 0) {
            target = new File(root, dir.replace('\\', '/').replaceAll("^/+", ""));
            if (!target.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                throw new IOException("work directory outside " + root + ": " + dir);
            }
        }
        if (!target.isDirectory() && !target.mkdirs() && !target.isDirectory()) {
            throw new IOException("cannot create the work directory " + target);
        }
        return target;
    }

    private static File newWorkFile(String dir, String prefix, boolean xls) throws IOException {
        String safe = prefix == null ? "impexp" : prefix.replaceAll("[^0-9A-Za-z_-]", "_");
        return File.createTempFile(safe + "_", xls ? ".xls" : ".xlsx", workDir(dir));
    }

    /** Stores the file through the file action, in the site given, or param ftpSite, or setting impexp.ftp.site. */
    private static String store(File file, IData param, String ftpSite, String name) throws Exception {
        String site = ftpSite;
        if (site == null || site.trim().length() == 0) {
            site = param == null ? null : param.getString("ftpSite");
        }
        if (site == null || site.trim().length() == 0) {
            site = GlobalCfg.getProperty("impexp.ftp.site");
        }
        IFileAction action = getImpExpManager().getFileAction();
        InputStream in = new FileInputStream(file);
        try {
            return action.upload(in, site, GlobalCfg.getProperty("impexp.export.path", "upload/export"), name);
        } finally {
            in.close();
        }
    }

    /** The stored file as a local file, through the manager's file action. */
    private static File fetch(String fileId) throws Exception {
        if (fileId == null || fileId.trim().length() == 0) {
            throw new IllegalArgumentException("no import file id");
        }
        File file = getImpExpManager().getFileAction().download(fileId);
        if (file == null || !file.isFile()) {
            throw new IOException("import file " + fileId + " not found");
        }
        return file;
    }

    /** Removes a fetched file when it is a temporary copy (it lies in java.io.tmpdir). */
    private static void release(File file) {
        try {
            File tmp = new File(System.getProperty("java.io.tmpdir", "")).getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            if (tmp.equals(parent)) {
                file.delete();
            }
        } catch (IOException e) {
            // keep the file
        }
    }

    private static List<IData> sheetList(List<?> sheets) {
        List<IData> list = new ArrayList<IData>();
        if (sheets != null) {
            for (Object o : sheets) {
                list.add(o instanceof IData ? (IData) o : new DataMap((Map<String, Object>) o));
            }
        }
        return list;
    }

    private static List<IData> columnsOf(IData sheet) {
        IDataset columns = sheet == null ? null : sheet.getDataset("columns");
        if (columns == null || columns.isEmpty()) {
            return null;
        }
        List<IData> list = new ArrayList<IData>();
        for (Object o : columns) {
            list.add((IData) o);
        }
        return list;
    }

    private static String titleOf(IData sheet, int index) {
        String title = sheet == null ? null : sheet.getString("desc", sheet.getString("name"));
        return title == null || title.length() == 0 ? "Sheet" + (index + 1) : title;
    }

    // ------------------------------------------------------------------ writing

    private static Workbook newWorkbook(boolean xls) {
        return xls ? new HSSFWorkbook() : new SXSSFWorkbook(200);
    }

    private static Workbook openModel(String model) throws Exception {
        String name = model.trim().startsWith("/") ? model.trim().substring(1) : model.trim();
        String dir = GlobalCfg.getProperty("impexp.config.dir", "impexp").trim();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ImpExpUtil.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(dir.length() == 0 ? name : dir + "/" + name);
        if (in == null) {
            in = loader.getResourceAsStream(name);
        }
        if (in == null) {
            throw new IllegalArgumentException("export model not found: " + model);
        }
        try {
            return WorkbookFactory.create(in);
        } finally {
            in.close();
        }
    }

    private static void writeDatasets(File file, IDataset[] data, List<IData> sheets, int mode, int posX, int posY)
            throws IOException {
        Workbook wb = newWorkbook(isXls(file.getName()));
        try {
            int count = Math.max(data == null ? 0 : data.length, sheets.size());
            for (int i = 0; i < count; i++) {
                IData sheet = i < sheets.size() ? sheets.get(i) : null;
                SheetWriter writer = new SheetWriter(wb, null, titleOf(sheet, i), columnsOf(sheet), mode, posX, posY,
                        -1);
                if (data != null && i < data.length && data[i] != null) {
                    for (Object row : data[i]) {
                        writer.add((Map<String, Object>) row);
                    }
                }
                writer.finish();
            }
            if (wb.getNumberOfSheets() == 0) {
                wb.createSheet("Sheet1");
            }
            save(wb, file);
        } finally {
            close(wb);
        }
    }

    private static void save(Workbook wb, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
    }

    private static void close(Workbook wb) {
        if (wb instanceof SXSSFWorkbook) {
            ((SXSSFWorkbook) wb).dispose();
        }
        try {
            wb.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /** Writes rows into a sheet, going on to a new sheet when one is full. */
    private static final class SheetWriter {
        private final Workbook wb;
        private final Sheet template;
        private final String title;
        private final boolean header;
        private final boolean reason;
        private final int posX;
        private final int posY;
        private final int sheetRows;
        private List<IData> columns;
        private Sheet sheet;
        private int next;
        private int inSheet;
        private int limit;
        private int part;

        SheetWriter(Workbook wb, Sheet template, String title, List<IData> columns, int mode, int posX, int posY,
                int sheetRows) {
            this.wb = wb;
            this.template = template;
            this.title = title;
            this.columns = columns;
            this.header = (mode & WRITE_HEADER) != 0;
            this.reason = (mode & WRITE_ERROR) != 0;
            this.posX = Math.max(posX, 0);
            this.posY = Math.max(posY, 0);
            this.sheetRows = sheetRows;
        }

        void add(Map<String, Object> row) {
            if (columns == null) {
                columns = new ArrayList<IData>();
                for (String key : row.keySet()) {
                    if (!ERROR_COLUMN.equals(key)) {
                        IData column = new DataMap();
                        column.put("name", key);
                        column.put("desc", key);
                        columns.add(column);
                    }
                }
            }
            if (sheet == null || inSheet >= limit) {
                open();
            }
            Row r = sheet.createRow(next++);
            int col = posX;
            for (IData column : columns) {
                setCell(r, col++, row.get(column.getString("name")), column);
            }
            if (reason) {
                setCell(r, col, row.get(ERROR_COLUMN), null);
            }
            inSheet++;
        }

        /** Makes sure the sheet exists (with its title row) even without rows. */
        void finish() {
            if (sheet == null) {
                if (columns == null) {
                    columns = new ArrayList<IData>();
                }
                open();
            }
        }

        private void open() {
            part++;
            next = posY;
            inSheet = 0;
            boolean titled = false;
            if (part == 1 && template != null) {
                sheet = template;
            } else {
                String name = part == 1 ? title : title + "(" + part + ")";
                String safe = WorkbookUtil.createSafeSheetName(name);
                for (int n = 2; wb.getSheet(safe) != null; n++) {
                    safe = WorkbookUtil.createSafeSheetName(name + "_" + n);
                }
                sheet = wb.createSheet(safe);
                if (header) {
                    Row r = sheet.createRow(next++);
                    int col = posX;
                    for (IData column : columns) {
                        r.createCell(col++).setCellValue(column.getString("desc", column.getString("name")));
                    }
                    if (reason) {
                        r.createCell(col).setCellValue(ERROR_TITLE);
                    }
                    titled = true;
                }
            }
            int room = wb.getSpreadsheetVersion().getMaxRows() - posY - (titled ? 1 : 0);
            limit = sheetRows > 0 ? Math.min(sheetRows, room) : room;
        }
    }

    private static void setCell(Row row, int col, Object value, IData column) {
        if (value == null) {
            return;
        }
        String type = column == null ? "string" : column.getString("type");
        Cell cell = row.createCell(col);
        if (value instanceof Date) {
            String format = column == null ? null : column.getString("format");
            cell.setCellValue(new SimpleDateFormat(format == null || format.length() == 0 ? "yyyy-MM-dd HH:mm:ss"
                    : format).format((Date) value));
        } else if (value instanceof Number && !"string".equals(type) && !"date".equals(type)) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            if (("int".equals(type) || "number".equals(type)) && text.length() > 0 && text.length() <= 15
                    && isNumber(text)) {
                cell.setCellValue(Double.parseDouble(text));
            } else {
                cell.setCellValue(text);
            }
        }
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ reading

    private interface RowVisitor {
        void visit(int sheetIndex, IData sheet, IData row, String reason) throws Exception;
    }

    /** Reads an Excel or text file sheet by sheet; returns the sheet configurations used. */
    private static List<IData> readFile(File file, List<IData> sheets, int posX, int posY, String txtSplit,
            RowVisitor visitor) throws Exception {
        return isExcel(file) ? readExcel(file, sheets, Math.max(posX, 0), Math.max(posY, 0), visitor)
                : readText(file, sheets, Math.max(posX, 0), Math.max(posY, 0), txtSplit, visitor);
    }

    private static boolean isExcel(File file) throws IOException {
        byte[] head = new byte[4];
        InputStream in = new FileInputStream(file);
        try {
            if (in.read(head) < 4) {
                return false;
            }
        } finally {
            in.close();
        }
        boolean ole2 = (head[0] & 0xFF) == 0xD0 && (head[1] & 0xFF) == 0xCF && head[2] == 0x11
                && (head[3] & 0xFF) == 0xE0;
        boolean zip = head[0] == 0x50 && head[1] == 0x4B && head[2] == 0x03 && head[3] == 0x04;
        return ole2 || zip;
    }

    private static List<IData> readExcel(File file, List<IData> sheets, int posX, int posY, RowVisitor visitor)
            throws Exception {
        List<IData> used = new ArrayList<IData>();
        Workbook wb = WorkbookFactory.create(file, null, true);
        try {
            int count = sheets.isEmpty() ? wb.getNumberOfSheets() : sheets.size();
            for (int i = 0; i < count; i++) {
                Sheet sheet = i < wb.getNumberOfSheets() ? wb.getSheetAt(i) : null;
                IData config = sheets.isEmpty() ? titleConfig(sheet, posX, posY) : sheets.get(i);
                used.add(config);
                List<IData> columns = columnsOf(config);
                if (sheet == null || columns == null) {
                    continue;
                }
                int first = posY + (hasTitle(config) ? 1 : 0);
                for (int r = first; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (row == null) {
                        continue;
                    }
                    List<String> values = new ArrayList<String>();
                    for (int j = 0; j < columns.size(); j++) {
                        values.add(cellText(row.getCell(posX + j), columns.get(j)));
                    }
                    handle(i, config, columns, values, visitor);
                }
            }
        } finally {
            wb.close();
        }
        return used;
    }

    private static List<IData> readText(File file, List<IData> sheets, int posX, int posY, String txtSplit,
            RowVisitor visitor) throws Exception {
        String split = txtSplit == null || txtSplit.length() == 0 ? "," : txtSplit;
        List<IData> used = new ArrayList<IData>();
        IData config = sheets.isEmpty() ? null : sheets.get(0);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                GlobalCfg.getCharset()));
        try {
            List<IData> columns = columnsOf(config);
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                if (index == 0 && line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                int at = index++;
                if (at < posY) {
                    continue;
                }
                String[] parts = line.split(Pattern.quote(split), -1);
                if (config == null) {
                    config = textTitleConfig(parts, posX);
                    columns = columnsOf(config);
                    continue;
                }
                if (at == posY && hasTitle(config)) {
                    continue;
                }
                if (columns == null) {
                    break;
                }
                List<String> values = new ArrayList<String>();
                for (int j = 0; j < columns.size(); j++) {
                    values.add(posX + j < parts.length ? parts[posX + j].trim() : "");
                }
                handle(0, config, columns, values, visitor);
            }
        } finally {
            reader.close();
        }
        if (config != null) {
            used.add(config);
        }
        return used;
    }

    private static void handle(int index, IData config, List<IData> columns, List<String> values, RowVisitor visitor)
            throws Exception {
        boolean blank = true;
        for (String v : values) {
            blank &= v.length() == 0;
        }
        if (blank) {
            return;
        }
        IData row = new DataMap();
        StringBuilder reasons = new StringBuilder();
        for (int j = 0; j < columns.size(); j++) {
            IData column = columns.get(j);
            String value = values.get(j);
            row.put(column.getString("name"), value);
            String reason = check(column, value);
            if (reason != null) {
                reasons.append(reasons.length() == 0 ? "" : "; ").append(reason);
            }
        }
        visitor.visit(index, config, row, reasons.length() == 0 ? null : reasons.toString());
    }

    private static boolean hasTitle(IData config) {
        return !"false".equalsIgnoreCase(config.getString("header", "true"));
    }

    /** A sheet configuration from the title row at posY, for imports without configuration. */
    private static IData titleConfig(Sheet sheet, int posX, int posY) {
        IData config = new DataMap();
        String name = sheet == null ? "Sheet" : sheet.getSheetName();
        config.put("name", name);
        config.put("desc", name);
        config.put("header", "true");
        IDataset columns = new DatasetList();
        Row row = sheet == null ? null : sheet.getRow(posY);
        if (row != null) {
            for (int c = posX; c < row.getLastCellNum(); c++) {
                columns.add(titleColumn(cellText(row.getCell(c), null), c - posX));
            }
        }
        config.put("columns", columns);
        return config;
    }

    private static IData textTitleConfig(String[] titles, int posX) {
        IData config = new DataMap();
        config.put("name", "Sheet1");
        config.put("desc", "Sheet1");
        config.put("header", "true");
        IDataset columns = new DatasetList();
        for (int c = posX; c < titles.length; c++) {
            columns.add(titleColumn(titles[c].trim(), c - posX));
        }
        config.put("columns", columns);
        return config;
    }

    private static IData titleColumn(String title, int index) {
        IData column = new DataMap();
        String name = title.length() == 0 ? "COL" + (index + 1) : title;
        column.put("name", name);
        column.put("desc", name);
        column.put("type", "string");
        return column;
    }

    private static String cellText(Cell cell, IData column) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellTypeEnum();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultTypeEnum();
        }
        switch (type) {
        case STRING:
            return cell.getStringCellValue().trim();
        case NUMERIC:
            if (DateUtil.isCellDateFormatted(cell)) {
                Date date = cell.getDateCellValue();
                String format = column == null ? null : column.getString("format");
                if (format == null || format.length() == 0) {
                    String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
                }
                return new SimpleDateFormat(format).format(date);
            }
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        case BOOLEAN:
            return String.valueOf(cell.getBooleanCellValue());
        default:
            return "";
        }
    }

    /** Why the value breaks the column's rules, or null. */
    private static String check(IData column, String value) {
        String desc = column.getString("desc", column.getString("name"));
        if (value.length() == 0) {
            return "false".equalsIgnoreCase(column.getString("nullable", "true")) ? desc + "不能为空" : null;
        }
        String type = column.getString("type", "string");
        if ("int".equals(type) && !value.matches("[-+]?\\d+")) {
            return desc + "应为整数";
        }
        if ("number".equals(type) && !isNumber(value)) {
            return desc + "应为数字";
        }
        if ("date".equals(type)) {
            String format = column.getString("format", "yyyy-MM-dd");
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            try {
                parser.parse(value);
            } catch (ParseException e) {
                return desc + "应为日期(" + format + ")";
            }
        }
        String length = column.getString("length");
        if (length != null && length.length() > 0 && value.length() > Integer.parseInt(length)) {
            return desc + "长度不能超过" + length;
        }
        String pattern = column.getString("pattern");
        if (pattern != null && pattern.length() > 0 && !value.matches(pattern)) {
            return desc + "格式不正确";
        }
        return null;
    }
}
