/*
 * Stores files on FTP servers and keeps their metadata through the "SYS_FtpFileMgr" service, which
 * picks its operation from the ACTION field set to one of the FTP_ACTION_* codes. Upload checks
 * the file type against an allow-list and looks up the site's connection settings. It then enters
 * or creates the target directory, stores the bytes under a generated file id and records the
 * metadata, with PRIV_ID taken from the current menu's RIGHT_CODE. Delete and download first look
 * up the metadata by id, then check the staff member's privilege against PRIV_ID before touching
 * the server. Each service request carries the visit's attributes in its head.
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
import com.valvalio.common.file.FileUtil;
import com.valvalio.common.util.FileManHelper;
import com.valvalio.common.util.Utility;
import com.valvalio.common.util.impl.DefaultFileAction;
import org.apache.commons.io.FilenameUtils;
import com.valvalio.service.client.ServiceFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP文件读写操作类
 */
public class FtpFileAction extends DefaultFileAction {

    /** 上传文件的大小上限 */
    public final static int FILE_MAX_SIZE = 36986880;

    /** 文件大小阈值 */
    public final static int FILE_THRESHOLD_SIZE = 307200;

    /** 根据FILE_ID查询ftp文件 */
    public final static int FTP_ACTION_QUERY_BYID = 0;

    /** 根据文件ID集查询ftp文件集合 */
    public final static int FTP_ACTION_QUERY = 1;

    /** 删除FTP文件 */
    public final static int FTP_ACTION_DELETE = 2;

    /** 上传FTP文件 */
    public final static int FTP_ACTION_UPLOAD = 3;

    /** 查询FTP配置 */
    public final static int FTP_ACTION_CONFIG = 4;

    /** 生成FTP文件ID */
    public final static int FTP_ACTION_CREATE = 5;

    private final static transient Logger log = LoggerFactory.getLogger(FtpFileAction.class);

    /**
     * ObjectUtils.toString turns null into "", so the result is never null. It falls back to the
     * "m" entry only when MENU_ID is blank, and it may still be "".
     */
    private String getMenuIdFromContext() {
        // 优先取MENU_ID，取不到时再取"m"
        Map<String, Object> ctx = getContext();
        String menuId = ObjectUtils.toString(ctx.get("MENU_ID"));
        if (menuId == null || "".equals(menuId.trim())) {
            menuId = ObjectUtils.toString(ctx.get("m"));
        }

        return menuId;
    }

    /**
     * Checking is on by default. It is off when the global property holds any value other than
     * exactly "true", or when the context tag is the string "false".
     */
    private boolean isPrivCheck() {
        return "true".equals(GlobalCfg.getProperty("fileman.fileaction.privcheck", "true"))
                && (!"false".equals(getContext().get("__FILE_ACTION_PRIV_CHECK_TAG__")));
    }

    /**
     * Starts from true, so privilege is granted whenever checking is off or the file has no
     * PRIV_ID. With privId "X" and a null or blank staffId the result is false, and no checker
     * call is made.
     */
    private boolean hasPriv(String staffId, String privId) throws Exception {
        boolean result = true;
        boolean needCheck = isPrivCheck();

        if (needCheck) {
            if (privId != null && !"".equals(privId.trim())) {
                result = false;

                if (null != staffId && !"".equals(staffId.trim())) {
                    if (PrivCheckerFactory.getPrivChecker().hasPriv(staffId, privId, "F")) {
                        result = true;
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("FtpFileAction鉴权: {needCheck:" + needCheck + ", " + "staffId:" + staffId + ", " + "privId: "
                    + privId + ", " + "result:" + result + "}");
        }

        return result;
    }

    /**
     * Enters the directory, creating it first when the change fails; returns whether it was
     * entered.
     */
    public static boolean changeFtpDirectory(FileUtil fileUtil, String filePath) {
        // An exception from the first change counts as a failure, so creation is attempted. The
        // method returns false only when creation fails or the second change fails; the second
        // change goes through the changeDirectory helper.
        boolean changed = false;
        try {
            changed = fileUtil.changeDirectory(filePath);
        } catch (Exception e) {
            changed = false;
        }
        if (!changed) {
            if (createDirectory(fileUtil, filePath)) {
                changed = changeDirectory(fileUtil, filePath);
            }
        }
        return changed;
    }

    /**
     * 获取ftp连接配置，配置端口和资源根目录
     * 
     * @param ftpSite
     * @param visit
     * @throws Exception
     */
    public static IData getFtpConfig(String ftpSite, IVisit visit) throws Exception {
        // Returns null for a blank site without calling the service.
        if (StringUtils.isBlank(ftpSite)) {
            return null;
        }

        DataInput input = new DataInput();
        input.getHead().putAll(visit.getAll());
        input.getData().put("ftpSite", ftpSite);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_CONFIG));
        // 调用ftp配置表的服务，产生数据集DataMap
        IDataOutput output = ServiceFactory.call("SYS_FtpFileMgr", input);
        // Only the first returned row is used, and the service is expected to return at least one
        // row for the site.
        IData rs = output.getData().getData(0);
        String url = rs.getString("FTP_URL");

        String server = null;
        int port = 21;

        // "host" alone keeps the default port 21, while "host:2121" splits at the first colon into
        // "host" and 2121. A non-numeric port throws NumberFormatException to the caller.
        int index = url.indexOf(":");
        if (index == -1) {
            server = url;
            port = 21;
        } else {
            server = url.substring(0, index);
            port = Integer.parseInt(url.substring(index + 1));
        }

        // The parsed parts are added beside the original FTP_URL, and this same map is what
        // callers pass to the FileUtil constructor.
        rs.put("FTP_SERVER", server);
        rs.put("FTP_PORT", port);
        return rs;
    }

    /**
     * 文件输入流保存到远程服务器
     * 
     * @param input
     *            输入流
     * @param ftpSite
     *            配置表
     * @param filePath
     *            保存远程路径
     * @param fileName
     *            本地文件名
     * @return 返回生成的文件ID
     * @throws Exception
     */
    @Override
    public String upload(InputStream input, String ftpSite, String filePath, String fileName) throws Exception {
        // Both overloads without a fileId get a fresh id from the service before any FTP work. If
        // the later upload fails, that id is not used.
        String fileId = makeFileId();
        return upload(input, fileId, ftpSite, filePath, fileName, false);
    }

    @Override
    public String upload(InputStream input, String ftpSite, String filePath, String fileName, boolean isNeedSuffix)
            throws Exception {
        String fileId = makeFileId();
        return upload(input, fileId, ftpSite, filePath, fileName, isNeedSuffix);
    }

    public String upload(InputStream input, String fileId, String ftpSite, String filePath, String fileName)
            throws Exception {
        return upload(input, fileId, ftpSite, filePath, fileName, false);
    }

    /**
     * 文件输入流保存到FTP服务器
     * 
     * @param input
     * @param fileId
     * @param ftpSite
     * @param filePath
     * @param fileName
     *            文件名称
     * @throws Exception
     */
    @Override
    public String upload(InputStream input, String fileId, String ftpSite, String filePath, String fileName,
            boolean isNeedSuffix) throws Exception {

        // The name is normalized by FileManHelper before the type check, so the check and the
        // stored FILE_NAME both use the normalized form.
        fileName = FileManHelper.getFileName(fileName);

        // 查看上传文件类型
        if (!isAllowFile(fileName)) {
            // The type is rejected before any FTP connection is opened or metadata is written.
            throw new BaseException("FTP10019", null, "上传文件时发现非法的文件类型");
        }

        // 获取ftp连接
        IData config = getFtpConfig(ftpSite, getVisit());

        // The config map supplies the connection settings, including the FTP_SERVER and FTP_PORT
        // entries added by getFtpConfig.
        FileUtil fileUtil = new FileUtil(config);
        // Auto-release is off so that one connection serves the directory change and the upload.
        // It is released once the metadata is saved or a step fails.
        fileUtil.setAutoRelease(false);

        // CountingInputStream counts the bytes as uploadFile reads them, so FILE_SIZE below is the
        // number of bytes actually sent. It is not a size declared by the caller.
        try {
            // 定义流的大小
            CountingInputStream counted = new CountingInputStream(input);

            // 切换服务器目录，如果切换失败就创建目录
            changeFtpDirectory(fileUtil, filePath);

            // The directory result is not checked, so the upload goes to whatever directory is
            // current. With a suffix, id "123" and name "report.XLS" give the remote name
            // "123.XLS", because the suffix keeps its dot and its case.
            if (isNeedSuffix) {
                fileUtil.uploadFile(counted, fileId + getSuffixByFileName(fileName));
            } else {
                fileUtil.uploadFile(counted, fileId);
            }

            // 把信息保存到数据库
            DataInput di = new DataInput();
            // A null visit only leaves the head empty; the metadata is still saved.
            IVisit visit = getVisit();
            // 把当前操作员工的信息写入请求头
            if (visit != null) {
                di.getHead().putAll(visit.getAll());
            }
            di.getData().put("FILE_ID", fileId);
            di.getData().put("FILE_NAME", fileName);
            di.getData().put("FTP_SITE", ftpSite);
            di.getData().put("FILE_SIZE", String.valueOf(counted.getByteCount()));
            di.getData().put("FILE_PATH", filePath);
            di.getData().put("FILE_TYPE", "1");
            di.getData().put("FILE_KIND", "1");

            di.getData().put("ACTION", String.valueOf(FTP_ACTION_UPLOAD));

            // 根据菜单查询对应的权限编码，作为文件的PRIV_ID
            String menuId = getMenuIdFromContext();
            // The same request object is reused, so MENU_ID and, when found, PRIV_ID are sent
            // along with the metadata. With a blank menu no PRIV_ID is stored, and hasPriv then
            // grants delete and download to every staff member.
            if (menuId != null && !"".equals(menuId.trim())) {
                di.getData().put("MENU_ID", menuId);

                IDataOutput out = ServiceFactory.call("SYS_Menu_QueryMenuRightCodeById", di);
                if (null != out && null != out.getData()) {
                    IDataset ds = out.getData();
                    // An empty result or a null first row stores a null PRIV_ID, which hasPriv
                    // treats like no privilege requirement.
                    String rightCode = ds != null && ds.size() > 0 && ds.first() != null ? ds.first().getString(
                            "RIGHT_CODE") : null;
                    di.getData().put("PRIV_ID", rightCode);
                }
            }

            // This call saves the metadata only after the bytes are on the server. If it throws,
            // the exception propagates and fileId is not returned.
            ServiceFactory.call("SYS_FtpFileMgr", di); // ftp中的文件id作为文件的命名，获取的时候使用这个来获取，文件的原始命名作为下载时的名称
        } finally {
            // Runs on success and on failure, releasing the connection that auto-release would
            // otherwise have closed after the directory change.
            fileUtil.releaseResourse();
        }

        return fileId;
    }

    /**
     * Any failure, including an empty result, is rethrown as a BaseException carrying the parsed
     * message.
     */
    public String makeFileId() {
        try {
            // 调用通用服务，保存到表中
            DataInput input = new DataInput();
            IVisit visit = getVisit();
            if (visit != null) {
                input.getHead().putAll(visit.getAll());
            }
            input.getData().put("ACTION", String.valueOf(FTP_ACTION_CREATE));

            IDataOutput output = ServiceFactory.call("SYS_FtpFileMgr", input);

            return output.getData().getData(0).getString("FILE_ID"); // 获取生成的文件ID，并返回
        } catch (Exception e) {
            throw new BaseException(Utility.parseExceptionMessage(e));
        }
    }

    /**
     * 通过id查找 位于FTP上的文件
     */
    @Override
    public IData query(String fileId) throws Exception {
        // A blank id returns an empty map without a service call, as does an id that matches no
        // row.
        if (StringUtils.isBlank(fileId)) {
            return new DataMap();
        }

        IDataInput input = new DataInput();
        IVisit visit = getVisit();
        // 把当前操作员工的信息写入请求头
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileId);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY_BYID));
        IDataset infos = ServiceFactory.call("SYS_FtpFileMgr", input).getData();

        if (infos != null && infos.size() > 0) {
            IData info = infos.getData(0);
            // Adds camelCase aliases beside the column names. Note that the size is aliased as
            // "ftpSize" here, while querys uses "fileSize". No privilege check is made for
            // queries.
            info.put("ftpSite", info.getString("FTP_SITE"));
            info.put("ftpSize", info.getString("FILE_SIZE"));
            info.put("fileId", info.getString("FILE_ID"));
            info.put("fileType", info.getString("FILE_TYPE"));
            info.put("filePath", info.getString("FILE_PATH"));
            info.put("fileName", info.getString("FILE_NAME"));
            info.put("creaStaff", info.getString("CREA_STAFF"));
            // PRIV_ID对应菜单的RIGHT_CODE（文件操作的时候做鉴权判断）
            info.put("privId", info.getString("PRIV_ID"));

            return info;
        }
        return new DataMap();
    }

    /**
     * 根据以逗号分隔的文件id集合查找 位于FTP上的文件
     */
    @Override
    public IData querys(String fileIds) throws Exception {

        // The result is keyed by FILE_ID, so if the service returns the same id twice, the later
        // row replaces the earlier one.
        IData files = new DataMap();

        IDataInput input = new DataInput();
        IVisit visit = getVisit();
        // 把当前操作员工的信息写入请求头
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileIds);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY));

        IDataset ds = ServiceFactory.call("SYS_FtpFileMgr", input).getData();

        int size = ds.size();
        for (int i = 0; i < size; i++) {
            IData data = ds.getData(i);

            String fileName = data.getString("FILE_NAME", "");
            String fileType = "";
            // fileType keeps the dot and only the last extension: "a.tar.gz" gives ".gz", and
            // "readme" gives "".
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                fileType = fileName.substring(index);
            }
            String fileId = data.getString("FILE_ID");
            data.put("fileId", fileId);
            data.put("fileName", fileName);
            data.put("fileSize", data.getString("FILE_SIZE"));
            data.put("fileType", fileType);
            data.put("creaStaff", data.getString("CREA_STAFF"));

            // PRIV_ID对应菜单的RIGHT_CODE（文件操作的时候做鉴权判断）
            data.put("privId", data.getString("PRIV_ID"));

            files.put(fileId, data);
        }

        return files;
    }

    /**
     * 删除FTP远程服务器上的文件
     */
    public boolean delete(String fileId) throws Exception {

        IDataInput input = new DataInput();
        IVisit visit = getVisit();
        // 把当前操作员工的信息写入请求头
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileId);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY_BYID));
        // Looks the file up first, so the privilege check can use its PRIV_ID before anything is
        // deleted.
        IDataset infos = ServiceFactory.call("SYS_FtpFileMgr", input).getData();

        IData file = null != infos && infos.size() > 0 ? infos.first() : null;
        // A missing or id-less record returns false, not an exception.
        if (null == file || "".equals(file.getString("FILE_ID", ""))) {
            return false;
        }

        // With no visit, staffId is null, which fails the check for any file that has a PRIV_ID.
        String staffId = null != visit ? visit.get("STAFF_ID") : null;
        String privId = file.getString("PRIV_ID");
        if (!hasPriv(staffId, privId)) {
            throw new RuntimeException("根据 [" + "STAFF_ID:" + staffId + "," + "PRIV_ID" + ":" + privId + "] 鉴权不通过");
        }

        // Reuses the same request with only ACTION replaced, so the same FILE_ID is deleted
        // through the service. This happens before the remote delete is attempted.
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_DELETE));
        IDataOutput output = ServiceFactory.call("SYS_FtpFileMgr", input);
        // The row returned by the delete call supplies the site and path for the remote delete.
        file = output.getData().getData(0);

        FileUtil fileUtil = new FileUtil(((FtpFileAction.getFtpConfig(file.getString("FTP_SITE"), visit))));

        // Uses changeDirectory, not changeFtpDirectory, so a missing directory is never created
        // here. The remote name is the bare file id, with no suffix.
        if (changeDirectory(fileUtil, file.getString("FILE_PATH"))) {

            return fileUtil.deleteFile(fileId);
        }

        return false;

    }

    /**
     * 批量删除FTP远程服务器上的文件
     */
    public List deletes(String fileIds) throws Exception {
        return deletes(fileIds, false);
    }

    public List deletes(String fileIds, boolean isNeedSuffix) throws Exception {
        // Holds the ids whose remote delete returned false, and this is the list returned. Ids
        // refused by the privilege check are only logged, and ids whose directory change fails are
        // skipped; neither kind appears in it.
        List<String> list = new ArrayList<String>();

        IDataInput input = new DataInput();
        IVisit visit = getVisit();
        // 把当前操作员工的信息写入请求头
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileIds);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY));
        IDataset files = ServiceFactory.call("SYS_FtpFileMgr", input).getData();

        // Nothing found, or every file refused, returns an empty list without sending a delete
        // request.
        if (null == files || files.size() <= 0) {
            return list;
        }

        List<String> deleteIds = new ArrayList<String>();
        String staffId = null != visit ? visit.get("STAFF_ID") : null;
        // Example: for ids "1,2,3", where the staff member lacks the privilege for 2, the delete
        // request is sent for "1,3". If only 3 then fails on the server, the result is ["3"].
        for (Object obj : files) {
            IData file = (IData) obj;
            String fileId = file.getString("FILE_ID");
            String privId = file.getString("PRIV_ID");
            if (!hasPriv(staffId, privId)) {
                log.warn("批量删除，" + "FILE_ID" + ":" + fileId + ", " + "根据 [" + "STAFF_ID:" + staffId + ", " + "PRIV_ID"
                        + ":" + privId + "] " + "鉴权不通过");
                continue;
            }

            deleteIds.add(fileId);
        }

        if (null == deleteIds || deleteIds.size() <= 0) {
            return list;
        }

        // 批量删除
        input.getData().put("FILE_ID", StringUtils.join(deleteIds, ","));
        // The request is reused with FILE_ID narrowed to the permitted ids, so refused files keep
        // their metadata.
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_DELETE));

        files = ServiceFactory.call("SYS_FtpFileMgr", input).getData();

        // Each returned row gets its own FileUtil built from its site's config, so files on
        // different sites can be deleted in one call.
        for (Object obj : files) {
            IData file = (IData) obj;
            FileUtil fileUtil = new FileUtil(((FtpFileAction.getFtpConfig(file.getString("FTP_SITE"), visit))));
            String fileId = file.getString("FILE_ID");
            String fileName = file.getString("FILE_NAME");

            // With isNeedSuffix, the remote name is the id plus the stored name's last extension,
            // matching how upload named it.
            if (changeDirectory(fileUtil, file.getString("FILE_PATH"))) {
                if (isNeedSuffix) {
                    if (!fileUtil.deleteFile(fileId + getSuffixByFileName(fileName))) {
                        list.add(fileId);
                    }
                } else {
                    if (!fileUtil.deleteFile(fileId)) {
                        list.add(fileId);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 从FTP服务器下载文件
     * 
     * @param ftpSite
     *            配置站点
     * @param remoteFileName
     *            远程文件名
     * @param localFilePath
     *            本地文件路径
     * @param visit
     *            服务上下文
     * @throws Exception
     */
    public static File download(String ftpSite, String remoteFileName, String localFilePath, IVisit visit)
            throws Exception {

        // Fetches remoteFileName from the directory the connection starts in; no directory change
        // is made here.
        IData config = FtpFileAction.getFtpConfig(ftpSite, visit);

        File file = new File(localFilePath);
        FileUtil fileUtil = new FileUtil(config);
        fileUtil.setAutoRelease(false);

        // The local file is opened before the try block. The finally block closes the stream first
        // and then releases the connection kept open by the disabled auto-release.
        OutputStream out = FileManHelper.getOutputStream(file);
        try {
            fileUtil.retrieveFile(out, remoteFileName);
        } finally {
            out.close();
            fileUtil.releaseResourse();
        }

        return file;
    }

    /**
     * 根据给定的FileId,下载文件。
     */
    @Override
    public File download(String fileId) throws Exception {
        return download(fileId, false);
    }

    @Override
    public File download(String fileId, boolean isNeedSuffix) throws Exception {

        // Unlike query, download checks the privilege before transferring any bytes.
        IDataInput input = new DataInput();
        IVisit visit = getVisit();
        // 把当前操作员工的信息写入请求头
        if (visit != null) {
            input.getHead().putAll(visit.getAll());
        }
        input.getData().put("FILE_ID", fileId);
        input.getData().put("ACTION", String.valueOf(FTP_ACTION_QUERY_BYID));
        IDataset infos = ServiceFactory.call("SYS_FtpFileMgr", input).getData();

        String staffId = null != visit ? visit.get("STAFF_ID") : null;
        // 获取文件信息
        if (infos != null && infos.size() > 0) {
            // An empty result returns null, while a row without a FILE_ID throws instead.
            IData info = infos.first();
            if (info == null || "".equals(info.getString("FILE_ID", ""))) {
                throw new RuntimeException("根据ID [" + fileId + "] 找不到文件");
            }
            String privId = info.getString("PRIV_ID");
            if (!hasPriv(staffId, privId)) {
                throw new RuntimeException("根据 [" + "STAFF_ID:" + staffId + ", " + "PRIV_ID" + ":" + privId + "] 鉴权不通过");
            }

            String fileName = info.getString("FILE_NAME");
            String filePath = info.getString("FILE_PATH");

            // 下载ftp文件，存放到java的临时目录下，要求用户删除这个临时文件
            String localFilePath = FilenameUtils.concat(System.getProperty("java.io.tmpdir", ""), fileId);
            // The local copy is named by the id alone inside java.io.tmpdir: "/tmp" and "123" give
            // "/tmp/123". A second download of the same id writes to the same path.
            File file = new File(localFilePath);
            FileUtil fileUtil = new FileUtil(((FtpFileAction.getFtpConfig(info.getString("FTP_SITE"), visit))));
            fileUtil.setAutoRelease(false);

            // Uses changeFtpDirectory, which creates the directory when it is missing.
            changeFtpDirectory(fileUtil, filePath);

            OutputStream out = FileManHelper.getOutputStream(file);
            try {
                // The remote name must match the one upload used: "123" plain, or "123.XLS" when a
                // suffix was added.
                if (isNeedSuffix) {
                    fileUtil.retrieveFile(out, fileId + getSuffixByFileName(fileName));
                } else {
                    fileUtil.retrieveFile(out, fileId);
                }
            } finally {
                out.close();
                fileUtil.releaseResourse();
            }

            return file;
        }
        return null;
    }

    /**
     * Example with upload.filetype.all set to ".xls.doc": "a.doc" is checked as ".doc." inside
     * ".xls.doc." and passes, while "a.do" looks for ".do.", which is absent, and fails. The
     * appended dot lets the last entry match.
     */
    private boolean isAllowFile(String fileName) {
        String fileType = "";
        // Only the text after the last dot counts and it is lowercased, so list entries must be
        // lowercase to match "A.DOC".
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            fileType = fileName.substring(index + 1).toLowerCase(); // 不需要点
        }

        // A name with no dot, or one ending in a dot, is allowed only when
        // upload.filetype.nosuffix is true; an error reading that setting denies it.
        if (null == fileType || fileType.length() == 0) {
            // 没有后缀的文件是否允许上传由配置决定
            boolean nosuffix = false;
            try {
                nosuffix = BizEnv.getEnvBoolean("upload.filetype.nosuffix", false);
            } catch (Exception e) {
                nosuffix = false;
            }
            return nosuffix;
        } else {
            // An error reading the list, or an empty list, allows every extension.
            String allowTypes = null;
            try {
                allowTypes = BizEnv.getEnvString("upload.filetype.all", null);
            } catch (Exception e) {
                allowTypes = null;
            }

            // 如果没有作任何限制，则可以上传该文件
            if (null == allowTypes || allowTypes.length() == 0) {
                return true;
            }

            // ".*"代表有后缀的所有类型；".{num}"代表数字后缀
            if (isNumeric(fileType)) {
                // A digit-only extension such as "log.1" passes when ".{num}" appears in the list;
                // otherwise it still goes through the checks below.
                if (allowTypes.indexOf(".{num}") != -1) {
                    return true;
                }
            }
            // Each allowed extension stands in the list with its dot, e.g. ".xls.doc".
            if (allowTypes.indexOf(".*") != -1 || (allowTypes + ".").indexOf("." + fileType + ".") != -1) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * <p>
     * Checks if the CharSequence contains only Unicode digits. A decimal point is not a Unicode digit and returns
     * false.
     * </p>
     * 
     * @param cs
     *            the CharSequence to check, may be null
     * @return <code>true</code> if only contains digits, and is non-null
     */
    private static boolean isNumeric(CharSequence cs) {
        if (cs == null || cs.length() == 0) {
            return false;
        }
        int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            // Character.isDigit also accepts digits from non-Latin scripts.
            if (!Character.isDigit(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the last extension with its dot and case kept, so "a.tar.gz" gives ".gz"; a name
     * with no dot gives "".
     */
    private String getSuffixByFileName(String fileName) {
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            return fileName.substring(index);
        }
        return "";
    }

    @Override
    public String createFileId() throws Exception {
        // Delegates to makeFileId, so the id comes from the same service call that upload uses.
        return makeFileId();
    }

}
