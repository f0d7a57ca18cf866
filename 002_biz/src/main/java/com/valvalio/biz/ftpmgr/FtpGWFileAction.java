/*
 * Stores, looks up, copies, deletes and downloads files on FTP sites through a gateway client, and
 * keeps each file's record in the remote service "SYS_FtpFileMgr". Every request to that service
 * carries the visit's attributes in its head, plus an ACTION code from the FTP_ACTION_* constants
 * and GW=true in its data. Replies are rows with FILE_ID, FTP_SITE, FILE_PATH, FILE_NAME and
 * PRIV_ID. Uploads get a fresh id from the service, write the bytes to FILE_PATH/FILE_ID and then
 * register the record. Single deletes and downloads first read the record and check the staff's
 * right against its PRIV_ID before touching the FTP site, while batch deletes skip any file that
 * fails the check.
 */
package com.valvalio.biz.ftpmgr;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.priv.PrivCheckerFactory;
import com.valvalio.common.BaseException;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.FileManHelper;
import com.valvalio.common.util.FileTypeCheck;
import com.valvalio.common.util.Utility;
import com.valvalio.common.util.impl.DefaultFileAction;
import org.apache.commons.io.FilenameUtils;
import com.valvalio.service.client.ServiceFactory;
import com.wade.gateway.ftp.client.FTPClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The physical name on a site is always the file id, optionally followed by the original name's
 * extension, placed under the record's FILE_PATH directory; the original name lives only in the
 * record.
 */
public class FtpGWFileAction extends DefaultFileAction {
    public static final int FILE_MAX_SIZE = 36986880;
    public static final int FILE_THRESHOLD_SIZE = 300 * 1024;
    /**
     * Action codes are sent as decimal strings in the ACTION field. QUERY_BYID looks up one id;
     * QUERY and DELETE also receive the lists of ids built by querys and deletes.
     */
    public static final int FTP_ACTION_QUERY_BYID = 0;
    public static final int FTP_ACTION_QUERY = 1;
    public static final int FTP_ACTION_DELETE = 2;
    public static final int FTP_ACTION_UPLOAD = 3;
    public static final int FTP_ACTION_CONFIG = 4;
    public static final int FTP_ACTION_CREATE = 5;
    /**
     * These are extensions without the dot, matched through FilenameUtils.isExtension, which
     * compares case-sensitively, so "notes.TXT" keeps its BOM.
     */
    public static final String[] CHECK_BOM_TYPES = new String[]{"txt"};
    private static final transient Logger log = LoggerFactory.getLogger(FtpGWFileAction.class);
    
    
    /**
     * ObjectUtils.toString turns a missing entry into an empty string, so the result is never
     * null. When MENU_ID is blank the "m" entry is used, and if both are absent the result is ""
     * and upload skips the menu lookup.
     */
    private String getMenuIdFromContext(){
        Map<String, Object> ctx = this.getContext();
        String menuId = ObjectUtils.toString(ctx.get("MENU_ID"));
        if (menuId == null || "".equals(menuId.trim())){
            menuId = ObjectUtils.toString(ctx.get("m"));
        }
        return menuId;
    }

    /**
     * 是否需要进行FTP文件权限检查
     * 
     * @return
     */
    private boolean isPrivCheck() {
        // Both tests must pass for checks to run. The property must be exactly "true", so a value
        // of "TRUE" turns checks off. The context tag disables them only when it equals the String
        // "false"; a Boolean.FALSE value does not.
        return "true".equals(GlobalCfg.getProperty("fileman.fileaction.privcheck", "true")) && !"false".equals(this.getContext().get("__FILE_ACTION_PRIV_CHECK_TAG__"));
    }
    
    /**
     * FTP文件权限检查
     * 
     * @param staffId
     * @param privId
     * @return true: 通过 , false: 不通过
     */
    private boolean hasPriv(String staffId, String privId) throws Exception {
        // The result starts permissive and turns false only when checks are on and the file
        // carries a non-blank PRIV_ID. A blank or missing STAFF_ID then denies access without
        // calling the checker.
        boolean result = true;
        boolean needCheck = isPrivCheck();
        if (needCheck) {
            if (privId != null && !"".equals(privId.trim())) { // 存在权限ID, 需要根据员工ID进行权限检查
                result = false;
                if (null != staffId && !"".equals(staffId.trim())) { // 存在员工ID
                    if (PrivCheckerFactory.getPrivChecker().hasPriv(staffId, privId, "F")) {
                        result = true;
                    }
                }
            } else {
                result =  true;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("FtpGWFileAction鉴权: {needCheck:" + needCheck + ", staffId:" + staffId + ", privId: " + privId + ", result:" + result+"}");
        }
        return result;
    }

    /**
     * 返回BOM头的大小, 不是BOM时返回 0
     * 
     * @param buf
     * @return
     */
    public static int getBOMSkipSize(byte[] buf) {
        // A null array, or one shorter than two bytes, falls through every test and yields 0.
        if (null == buf) return 0;
        int skip = 0;
        // Order matters: the UTF-32 little-endian mark begins with the same FF FE as UTF-16
        // little-endian, so it must be tested first or a four-byte mark would be cut to two.
        // Example: EF BB BF 41 gives 3.
        if (buf.length >= 4 && buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == (byte) 0xFE && buf[3] == (byte) 0xFF) { // UTF-32,
            // big-endian
            skip = 4;
        } else if (buf.length >= 4 && buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFE && buf[2] == 0x00 && buf[3] == 0x00) { // UTF-32,
            // little-endian
            skip = 4;
        }
        else if (buf.length >= 3 && buf[0] == (byte) 0xEF && buf[1] == (byte) 0xBB && buf[2] == (byte) 0xBF) { // UTF-8
            skip = 3;
        } else if (buf.length >= 2 && buf[0] == (byte) 0xFE && buf[1] == (byte) 0xFF) { // UTF-16,
                                                                                        // big-endian
            skip = 2;
        } else if (buf.length >= 2 && buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFE) { // UTF-16,
                                                                                        // little-endian
            skip = 2;
        }
        return skip;
    }

    /**
     * Each call to this overload asks the service for a new id before the upload, then stores the
     * file without an extension.
     */
    public String upload(InputStream input, String ftpSite, String filePath, String fileName) throws Exception {
        String fileId = this.makeFileId();
        return upload(input, fileId, ftpSite, filePath, fileName, false);
    }

    /**
     * 同名方法("upload")的扩展, 增加isNeedSuffix参数. 为true时实际保存在FTP服务器上的文件名是:
     * fileId+fileName的后缀(含".")
     * 
     * @param input
     * @param ftpSite
     * @param filePath
     * @param fileName
     * @param isNeedSuffix
     * @return
     * @throws Exception
     */
    public String upload(InputStream input, String ftpSite, String filePath, String fileName, boolean isNeedSuffix) throws Exception {
        String fileId = this.makeFileId();
        return upload(input, fileId, ftpSite, filePath, fileName, isNeedSuffix);
    }

    /**
     * Use this overload when the caller already holds an id, for example from createFileId.
     */
    public String upload(InputStream input, String fileId, String ftpSite, String filePath, String fileName) throws Exception {
        return upload(input, fileId, ftpSite, filePath, fileName, false);
    }

    /**
     * 同名方法("upload")的扩展, 增加isNeedSuffix参数. 为true时实际保存在FTP服务器上的文件名是:
     * fileId+fileName的后缀(含".")
     * 
     * @param input
     * @param ftpSite
     * @param filePath
     * @param fileName
     * @param isNeedSuffix
     * @return
     * @throws Exception
     */
    public String upload(InputStream input, String fileId, String ftpSite, String filePath, String fileName, boolean isNeedSuffix) throws Exception {
        // 1. 取FileName
        fileName = FileManHelper.getFileName(fileName);
        // The name is cleaned by FileManHelper before the extension test, and a refused type fails
        // before the stream is read. With the id-creating overloads, the id has already been
        // issued by then.
        if (!this.isAllowFile(fileName)) {
            throw new BaseException("FTP:10000", null, "上传文件时发现非法的文件类型");
        }
        // 2. 打包真实存储路径, realPath = filePath/fileId[后缀]
        String realPath = filePath + "/" + fileId;
        if (isNeedSuffix) {
            realPath += this.getSuffixByFileName(fileName);
        }
        // 3. 上传文件
        byte[] buf = new byte[1024];
        // The whole stream is held in memory because FTPClient.uploadFile takes a byte array.
        // FILE_SIZE is therefore the count of bytes actually read. The input stream is not closed
        // here; the caller keeps ownership of it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            boolean checked = false;
            int len;
            while ((len = input.read(buf)) != -1) {
                if (!checked) {
                    // Only the first read is inspected. The first four bytes of the buffer go to
                    // FileTypeCheck.isLegal, where -1 means accepted and any other value is an
                    // index naming a refused type. Later chunks are written without a check.
                    int index = FileTypeCheck.isLegal(Arrays.copyOfRange(buf, 0, 4));
                    if (index != -1) {
                        String fileType = FileTypeCheck.getFileType(index);
                        throw new BaseException("FTP:10000", null, "不允许的文件类型" + fileType);
                    }
                    checked = true;
                }
                baos.write(buf, 0, len);
            }
            // The bytes reach the site before the record is written, so a false result from the
            // gateway ends with FTP:10001 and no record is created.
            if (!FTPClient.uploadFile(ftpSite, realPath, baos.toByteArray())) {
                throw new BaseException("FTP:10001", null, "FTP网关上传文件失败");
            }
            // The record keeps the directory, not the full path, and the original name, so later
            // calls can rebuild FILE_PATH/FILE_ID plus the name's extension.
            DataInput di = new DataInput();
            di.getHead().putAll(getVisit().getAll());
            di.getData().put("FILE_ID", fileId);
            di.getData().put("FILE_NAME", fileName);
            di.getData().put("FTP_SITE", ftpSite);
            di.getData().put("FILE_SIZE", String.valueOf(baos.size()));
            di.getData().put("FILE_PATH", filePath);
            di.getData().put("FILE_TYPE", "1");
            di.getData().put("FILE_KIND", "1");
            di.getData().put("ACTION", String.valueOf(FTP_ACTION_UPLOAD));
            di.getData().put("GW", "true");
            
            String menuId = this.getMenuIdFromContext();
            if (menuId != null && !"".equals(menuId.trim())){
                di.getData().put("MENU_ID", menuId);
                // The same input, now carrying MENU_ID, is sent to the menu service. The first
                // row's RIGHT_CODE becomes the file's PRIV_ID, which delete and download later
                // check. With no menu, no PRIV_ID is stored and hasPriv lets every staff through.
                IDataOutput out = ServiceFactory.call("SYS_Menu_QueryMenuRightCodeById", di);
                if (out != null && out.getData() != null){
                    IDataset ds = out.getData();
                    String rightCode = (ds != null && ds.size() > 0 && ds.first() != null) ? ds.first().getString("RIGHT_CODE") : null;
                    di.getData().put("PRIV_ID", rightCode);
                }
            }
            ServiceFactory.call("SYS_FtpFileMgr", di);
            return fileId;
        } catch (Exception e) {
            throw e;
        } finally {
            baos.close();
        }
    }
    
    /**
     * Returns false only when no target sites are given. Otherwise it returns true after every
     * non-blank site has been written, or throws FTP:10003 at the first failed site, and sites
     * written earlier keep their copy. No record is written to the service.
     */
    public boolean copyFile(InputStream input, String fileId, String fileName, boolean isNeedSuffix, String[] dstFtpSites, String[] dstFilePath) throws Exception{
        if (null != dstFtpSites && dstFtpSites.length > 0){
            fileName = FileManHelper.getFileName(fileName);
            // The stream is read once, so every target site gets all of it; BOM stripping applies
            // only to extensions listed in CHECK_BOM_TYPES, which is txt here.
            byte[] content = IOUtils.toByteArray(input);
            if (FilenameUtils.isExtension(fileName, CHECK_BOM_TYPES)) { // 文本文件时去除可能的BOM头
                content = Arrays.copyOfRange(content, getBOMSkipSize(content), content.length);
            }
            String realPath = null;

            String ftpSite = null;
            String filePath = null;
            int len = dstFtpSites.length;
            for (int i = 0 ;i<len; i++){
                ftpSite = dstFtpSites[i];
                // Paths pair with sites by index. Example: sites {"A","","B"} and paths {"x"}
                // write x/id to A, skip the blank site, and write upload/attach/id to B.
                filePath = (dstFilePath != null && dstFilePath.length >= (i+1)) ? dstFilePath[i] : null;
                if (ftpSite == null || "".equals(ftpSite.trim())){
                    continue;
                }
                if (filePath == null || "".equals(filePath.trim())){
                    filePath = "upload/attach";
                }
                
                if (log.isDebugEnabled()) {
                    log.debug(">>> Copy File Item ["+fileId+"] To Site:["+ftpSite+"], File Path:["+filePath+"]");
                }
                
                realPath = filePath + "/" + fileId;
                if (isNeedSuffix) {
                    realPath += this.getSuffixByFileName(fileName);
                }
                if (!FTPClient.uploadFile(ftpSite, realPath, content)) {
                    throw new BaseException("FTP:10003", null, "FTP网关复制文件失败");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only the first returned row is used, and its FILE_ID must be non-empty.
     */
    public String makeFileId() {
        try {
            DataInput input = new DataInput();
            input.getHead().putAll(getVisit().getAll());
            input.getData().put("ACTION", String.valueOf(FTP_ACTION_CREATE));
            input.getData().put("GW", "true");
            IDataOutput output = ServiceFactory.call("SYS_FtpFileMgr", input);
            IDataset ds = output.getData();
            if (null != ds && ds.size() > 0) {
                IData d = ds.getData(0);
                String fileId = d.getString("FILE_ID");
                if (null != fileId && fileId.length() != 0) {
                    return fileId;
                }
            }
            throw new BaseException("FTP:10003", null, "创建文件标识失败");
        } catch (Exception e) {
            // Every failure, including the missing-id exception above and a null visit or reply,
            // is rewrapped as FTP:10003 with a parsed message. Because BaseException is thrown
            // without a throws clause it is unchecked, and the method never returns null or an
            // empty id.
            throw new BaseException("FTP:10003", null, Utility.parseExceptionMessage(e));
        }
    }

    @Override
    public IData query(String fileId) throws Exception {
        // A blank id returns an empty map without calling the service, and so does an id with no
        // record. Callers tell the two apart from a found record by the missing keys.
        if (StringUtils.isBlank(fileId)) {
            return new DataMap();
        }
        IDataInput input = new DataInput();
        input.getHead().putAll(getVisit().getAll());
        input.getData().put("FILE_ID", fileId);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY_BYID));
        input.getData().put("GW", "true");
        IDataset infos = ServiceFactory.call("SYS_FtpFileMgr", input).getData();
        if (infos != null && infos.size() > 0) {
            IData info = infos.getData(0);
            // Camel-case aliases are added beside the upper-case columns. Here fileType copies the
            // FILE_TYPE column, unlike in querys; the size goes under "ftpSize".
            info.put("ftpSite", info.getString("FTP_SITE"));
            info.put("ftpSize", info.getString("FILE_SIZE"));
            info.put("fileId", info.getString("FILE_ID"));
            info.put("fileType", info.getString("FILE_TYPE"));
            info.put("filePath", info.getString("FILE_PATH"));
            info.put("fileName", info.getString("FILE_NAME"));
            info.put("creaStaff", info.getString("CREA_STAFF"));
            info.put("privId", info.getString("PRIV_ID"));
            
            return info;
        }
        return new DataMap();
    }

    @Override
    public IData querys(String fileIds) throws Exception {
        IData files = new DataMap();
        IDataInput input = new DataInput();
        input.getHead().putAll(getVisit().getAll());
        input.getData().put("FILE_ID", fileIds);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY));
        input.getData().put("GW", "true");
        IDataset ds = ServiceFactory.call("SYS_FtpFileMgr", input).getData();
        int size = ds.size();
        for (int i = 0; i < size; i++) {
            IData data = ds.getData(i);
            String fileName = data.getString("FILE_NAME", "");

            // fileType here is the name's extension with its dot, for example ".pdf", or "" when
            // the name has none.
            String fileType = this.getSuffixByFileName(fileName);
            String fileId = data.getString("FILE_ID");
            
            data.put("fileId", fileId);
            data.put("fileName", fileName);
            data.put("fileSize", data.getString("FILE_SIZE"));
            data.put("fileType", fileType);
            data.put("filePath", data.getString("FILE_PATH"));         
            data.put("creaStaff", data.getString("CREA_STAFF"));
            data.put("privId", data.getString("PRIV_ID"));
            
            files.put(fileId, data);
        }
        return files;
    }

    /**
     * Returns false when no record exists, when the row has an empty FILE_ID, or when the id is
     * not a plain single name. A failed right check throws instead. The same input is reused for
     * the DELETE call, so FILE_ID carries over and only ACTION changes.
     */
    public boolean delete(String fileId) throws Exception {
        IDataInput input = new DataInput();
        IVisit visit = this.getVisit();
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileId);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY_BYID));
        input.getData().put("GW", "true");
        IDataset infos = ServiceFactory.call("SYS_FtpFileMgr", input).getData();
        IData file = (null != infos && infos.size() > 0) ? infos.first() : null;
        // isPlainFileId stops ids such as "../x" or "a/b" from being joined into the FTP path.
        if (null == file || "".equals(file.getString("FILE_ID", "")) || !isPlainFileId(fileId)) {
            return false;
        }
        // 判定文件权限
        String staffId = visit != null ? visit.get("STAFF_ID") : null;
        String privId = file.getString("PRIV_ID");
        if (!this.hasPriv(staffId, privId)){
            throw new RuntimeException("根据 [STAFF_ID:"+staffId+","+"PRIV_ID:"+privId+"] 鉴权不通过");
        }

        input.getData().put("ACTION", String.valueOf(FTP_ACTION_DELETE));
        input.getData().put("GW", "true");
        // Site and path are read from the DELETE reply's first row. The physical name used is the
        // bare id, with no extension.
        file = ServiceFactory.call("SYS_FtpFileMgr", input).getData().getData(0);
        String ftpSite = file.getString("FTP_SITE");
        String filePath = file.getString("FILE_PATH");
        if (null == filePath || filePath.length() == 0) {
            return false;
        }
        String realPath = filePath + "/" + fileId;
        return FTPClient.deleteFile(ftpSite, realPath);
    }

    public List deletes(String fileIds) throws Exception {
        return deletes(fileIds, false);
    }

    /**
     * 同名方法("deletes")的扩展, 增加了isNeedSuffix参数. 为true时文件的物理存储名称是文件ID加文件名后缀.
     * 
     * @param fileIds
     * @param isNeedSuffix
     * @return
     * @throws Exception
     */
    public List deletes(String fileIds, boolean isNeedSuffix) throws Exception {
        List<String> list = new ArrayList<String>();
        IDataInput input = new DataInput();
        IVisit visit = this.getVisit();
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileIds);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY));
        input.getData().put("GW", "true");
        IDataset files = ServiceFactory.call("SYS_FtpFileMgr", input).getData();
        if (null == files || files.size() <= 0) {
            return list;
        }
        List<String> deleteIds = new ArrayList<String>();
        //判定所有文件权限
        String staffId = visit != null ? visit.get("STAFF_ID") : null;
        String fileId = null;
        String privId = null;
        for (Object obj : files) {
            IData file = (IData) obj;
            fileId = file.getString("FILE_ID");
            privId = file.getString("PRIV_ID");
            if (!this.hasPriv(staffId, privId)){
                log.warn("批量删除，FILE_ID:"+fileId+", 根据 [STAFF_ID:"+staffId+", "+"PRIV_ID:"+privId+"] 鉴权不通过");
                continue;
            }
            deleteIds.add(fileId);
        }
        if (null == deleteIds || deleteIds.size() <=0){
            return list;
        }

        // 鉴权通过后实际删除操作
        input.getData().put("FILE_ID", StringUtils.join(deleteIds, ","));
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_DELETE));
        input.getData().put("GW", "true");
        files = ServiceFactory.call("SYS_FtpFileMgr", input).getData();
        // The returned list holds every id in the DELETE reply, whatever FTPClient.deleteFile
        // returns for it.
        for (Object obj : files) {
            IData file = (IData) obj;
            fileId = file.getString("FILE_ID");
            String filePath = file.getString("FILE_PATH");
            String ftpSite = file.getString("FTP_SITE");
            String fileName = file.getString("FILE_NAME");

            String realPath = "";
            if (isNeedSuffix) {
                realPath = filePath + "/" + fileId + this.getSuffixByFileName(fileName);
            } else {
                realPath = filePath + "/" + fileId;
            }

            FTPClient.deleteFile(ftpSite, realPath);
            list.add(fileId);
        }
        return list;
    }

    public File download(String fileId) throws Exception {
        return download(fileId,false);
    }

    /**
     * Returns null when the service has no record. It throws when the row lacks an id, when the id
     * is not a plain name, or when the right check fails.
     */
    public File download(String fileId,boolean isNeedSuffix) throws Exception {
        IDataInput input = new DataInput();
        IVisit visit = this.getVisit();
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileId);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY_BYID));
        input.getData().put("GW", "true");
        IDataset infos = ServiceFactory.call("SYS_FtpFileMgr", input).getData();
        String staffId = visit != null ? visit.get("STAFF_ID") : null;
        if (infos == null || infos.size() <= 0) {
            return null;
        }
        IData info = infos.getData(0);
        if (info == null || "".equals(info.getString("FILE_ID", "")) || !isPlainFileId(fileId)) {
            throw new RuntimeException("根据ID [" + fileId + "] 找不到文件");
        }
        // 根据权限进行鉴权
        String privId = info.getString("PRIV_ID");
        if (!this.hasPriv(staffId, privId)){
            throw new RuntimeException("根据 [STAFF_ID:"+staffId+", "+"PRIV_ID:"+privId+"] 鉴权不通过");
        }
        String ftpSite = info.getString("FTP_SITE");
        String filePath = info.getString("FILE_PATH");
        String fileName = info.getString("FILE_NAME");
        // The local copy is named by the bare id in java.io.tmpdir. Because the suffix is added to
        // fileId only afterwards, the remote name can be "42.pdf" while the local file stays "42".
        String localFilePath = FilenameUtils.concat(System.getProperty("java.io.tmpdir", ""), fileId);
        
        File file = new File(localFilePath);
        
        if (isNeedSuffix) {
            fileId += this.getSuffixByFileName(fileName);
        }
        FTPClient.downloadFile(ftpSite, filePath + "/" + fileId, localFilePath);
        // The File object is returned whatever downloadFile does with the local path.
        return file;
    }
    
    private boolean isAllowFile(String fileName) throws Exception {
        // The extension is lower-cased before matching. Numeric extensions such as "a.001" pass
        // when the list holds ".{num}", and ".*" admits every type. Example: list ".xls.doc" with
        // type "doc" finds ".doc." in ".xls.doc.", but type "do" fails. With the default empty
        // list, only names without an extension can pass.
        String fileType = FilenameUtils.getExtension(fileName).toLowerCase();
        
        // A file with no extension is refused only when upload.filetype.nosuffix is false.
        if (StringUtils.isBlank(fileType)) {
            boolean nosuffix = BizEnv.getEnvBoolean("upload.filetype.nosuffix", true);
            if (!nosuffix) {
                return false;
            }
        }
        
        String allowTypes= BizEnv.getEnvString("upload.filetype.all", "");
        
        if ( (StringUtils.isNumeric(fileType)) &&  allowTypes.indexOf(".{num}")!=-1 )
        	return true;
        
        // Each allowed extension stands in the list with its dot, e.g. ".xls.doc"; a blank extension
        // got here only when files without one are allowed.
        if ( allowTypes.indexOf(".*")!=-1 || StringUtils.isBlank(fileType) || (allowTypes + ".").indexOf("." + fileType + ".")!=-1 )
        	return true;
        
        return false;
    }

    /**
     * FilenameUtils.getName strips any '/' or '\\' directory part, so equality fails for "a/b"
     * (name "b"). The dot names are refused separately because getName leaves them unchanged.
     */
    private static boolean isPlainFileId(String fileId) {
        return fileId != null && fileId.length() > 0 && fileId.equals(FilenameUtils.getName(fileId))
                && !".".equals(fileId) && !"..".equals(fileId);
    }

    /**
     * Takes the last dot, with the dot included: "a.tar.gz" gives ".gz", "name." gives ".", and a
     * name without a dot gives "". A null name throws a NullPointerException.
     */
    private String getSuffixByFileName(String fileName) {
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            return fileName.substring(index);
        }
        return "";
    }

    /**
     * A caller can get an id up front and pass it to the upload overloads that take one.
     */
    public String createFileId() throws Exception {
        return makeFileId();
    }
}
