// Stand-in for the framework class com.valvalio.common.util.impl.DefaultFileAction (the framework itself is not available).
package com.valvalio.common.util.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.file.FileUtil;
import com.valvalio.common.util.FileManHelper;
import com.valvalio.common.util.IFileAction;

/**
 * The plain file store: files kept on the local disk under the directory of setting
 * {@code fileman.local.dir} (default {@code target/files}), as {@code <filePath>/<fileId>[suffix]},
 * with their record in {@code .meta/<fileId>.properties}. The FTP file actions extend it and
 * replace the storage. The visit and the context (request values such as {@code MENU_ID}) are kept
 * per thread, so one instance serves every caller.
 */
public class DefaultFileAction implements IFileAction {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final ThreadLocal<IVisit> visit = new ThreadLocal<IVisit>();

    private final ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    public void setVisit(IVisit visit) {
        this.visit.set(visit);
    }

    /** The caller's visit, or null when none was set on this thread. */
    public IVisit getVisit() {
        return visit.get();
    }

    /** Request values of the current caller (e.g. MENU_ID, m); never null. */
    public Map<String, Object> getContext() {
        return context.get();
    }

    public void setContext(Map<String, Object> values) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        if (values != null) {
            ctx.putAll(values);
        }
        context.set(ctx);
    }

    /** Creates the missing directories of the path on the FTP site; false on failure. */
    public static boolean createDirectory(FileUtil fileUtil, String path) {
        try {
            return fileUtil.makeDirectory(path);
        } catch (Exception e) {
            return false;
        }
    }

    /** Enters the directory on the FTP site; false when it does not exist or the site fails. */
    public static boolean changeDirectory(FileUtil fileUtil, String path) {
        try {
            return fileUtil.changeDirectory(path);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the local store ----

    private static File root() {
        return new File(GlobalCfg.getProperty("fileman.local.dir", "target/files")).getAbsoluteFile();
    }

    private static boolean isPlainName(String name) {
        return name != null && name.length() > 0 && name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && !".".equals(name) && !"..".equals(name);
    }

    private static File metaFile(String fileId) {
        return new File(new File(root(), ".meta"), fileId + ".properties");
    }

    /** A directory below the root; a path that leaves the root is refused. */
    private static File directory(String filePath) throws IOException {
        File rootDir = root().getCanonicalFile();
        File dir = filePath == null || filePath.trim().length() == 0 ? rootDir
                : new File(rootDir, filePath.trim()).getCanonicalFile();
        if (!dir.getPath().startsWith(rootDir.getPath())) {
            throw new IOException("file path outside the store: " + filePath);
        }
        return dir;
    }

    private static String suffixOf(String fileName) {
        int index = fileName == null ? -1 : fileName.lastIndexOf('.');
        return index == -1 ? "" : fileName.substring(index);
    }

    private static Properties readMeta(String fileId) throws IOException {
        if (!isPlainName(fileId) || !metaFile(fileId).isFile()) {
            return null;
        }
        Properties meta = new Properties();
        Reader in = new InputStreamReader(new FileInputStream(metaFile(fileId)), "UTF-8");
        try {
            meta.load(in);
        } finally {
            in.close();
        }
        return meta;
    }

    private static File storedFile(Properties meta) throws IOException {
        return new File(directory(meta.getProperty("FILE_PATH")), meta.getProperty("STORE_NAME"));
    }

    /** A new id: the time to the millisecond and a 3-digit counter. */
    public String makeFileId() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return time + String.format("%03d", SEQUENCE.incrementAndGet() % 1000);
    }

    public String createFileId() throws Exception {
        return makeFileId();
    }

    public String upload(InputStream input, String ftpSite, String filePath, String fileName) throws Exception {
        return upload(input, makeFileId(), ftpSite, filePath, fileName, false);
    }

    public String upload(InputStream input, String ftpSite, String filePath, String fileName, boolean isNeedSuffix)
            throws Exception {
        return upload(input, makeFileId(), ftpSite, filePath, fileName, isNeedSuffix);
    }

    public String upload(InputStream input, String fileId, String ftpSite, String filePath, String fileName)
            throws Exception {
        return upload(input, fileId, ftpSite, filePath, fileName, false);
    }

    public String upload(InputStream input, String fileId, String ftpSite, String filePath, String fileName,
            boolean isNeedSuffix) throws Exception {
        if (!isPlainName(fileId)) {
            throw new IOException("not a file id: " + fileId);
        }
        String name = FileManHelper.getFileName(fileName);
        String storeName = isNeedSuffix ? fileId + suffixOf(name) : fileId;
        File file = new File(directory(filePath), storeName);
        long size = 0;
        OutputStream out = FileManHelper.getOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
                size += n;
            }
        } finally {
            out.close();
        }
        IVisit v = getVisit();
        Properties meta = new Properties();
        meta.setProperty("FILE_ID", fileId);
        meta.setProperty("FILE_NAME", name == null ? "" : name);
        meta.setProperty("FTP_SITE", ftpSite == null ? "" : ftpSite);
        meta.setProperty("FILE_PATH", filePath == null ? "" : filePath);
        meta.setProperty("FILE_SIZE", String.valueOf(size));
        meta.setProperty("FILE_TYPE", "1");
        meta.setProperty("FILE_KIND", "1");
        meta.setProperty("STORE_NAME", storeName);
        String staff = v == null ? null : v.get("STAFF_ID");
        meta.setProperty("CREA_STAFF", staff == null ? "" : staff);
        meta.setProperty("CREA_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        Writer w = new OutputStreamWriter(FileManHelper.getOutputStream(metaFile(fileId)), "UTF-8");
        try {
            meta.store(w, null);
        } finally {
            w.close();
        }
        return fileId;
    }

    private static IData toRecord(Properties meta) {
        IData info = new DataMap();
        for (String key : meta.stringPropertyNames()) {
            info.put(key, meta.getProperty(key));
        }
        info.put("fileId", meta.getProperty("FILE_ID"));
        info.put("fileName", meta.getProperty("FILE_NAME"));
        info.put("filePath", meta.getProperty("FILE_PATH"));
        info.put("ftpSite", meta.getProperty("FTP_SITE"));
        info.put("fileSize", meta.getProperty("FILE_SIZE"));
        info.put("ftpSize", meta.getProperty("FILE_SIZE"));
        info.put("fileType", suffixOf(meta.getProperty("FILE_NAME")));
        info.put("creaStaff", meta.getProperty("CREA_STAFF"));
        return info;
    }

    public IData query(String fileId) throws Exception {
        Properties meta = readMeta(fileId);
        return meta == null ? new DataMap() : toRecord(meta);
    }

    public IData querys(String fileIds) throws Exception {
        IData files = new DataMap();
        if (fileIds != null) {
            for (String id : fileIds.split(",")) {
                Properties meta = readMeta(id.trim());
                if (meta != null) {
                    files.put(id.trim(), toRecord(meta));
                }
            }
        }
        return files;
    }

    public File download(String fileId) throws Exception {
        return download(fileId, false);
    }

    /** The stored file itself (not a copy); null when the id is unknown. */
    public File download(String fileId, boolean isNeedSuffix) throws Exception {
        Properties meta = readMeta(fileId);
        if (meta == null) {
            return null;
        }
        File file = storedFile(meta);
        if (!file.isFile()) {
            throw new IOException("file " + fileId + " is recorded but missing: " + file);
        }
        return file;
    }

    /** Removes the file and its record; false when the id is unknown. */
    public boolean delete(String fileId) throws Exception {
        Properties meta = readMeta(fileId);
        if (meta == null) {
            return false;
        }
        File file = storedFile(meta);
        boolean removed = !file.exists() || file.delete();
        return metaFile(fileId).delete() && removed;
    }

    public List deletes(String fileIds) throws Exception {
        return deletes(fileIds, false);
    }

    /** Deletes each comma-separated id; returns the ids that could not be removed. */
    public List deletes(String fileIds, boolean isNeedSuffix) throws Exception {
        List<String> failed = new ArrayList<String>();
        if (fileIds != null) {
            for (String id : fileIds.split(",")) {
                if (id.trim().length() > 0 && !delete(id.trim())) {
                    failed.add(id.trim());
                }
            }
        }
        return failed;
    }
}
