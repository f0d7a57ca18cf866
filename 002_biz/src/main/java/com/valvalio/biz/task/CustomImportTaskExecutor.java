/*
 * Runs a spreadsheet import as a background task. execute downloads the file named by fileId from
 * FTP into the temp directory, opens it as a POI Workbook and hands it to the subclass's
 * executeImport, which reports through a CustomTaskInfo. When that info is flagged as an error,
 * the workbook saved at the info's error path is uploaded back to FTP and its download link is
 * recorded. The outcome is written to the TL_M_IMPEXP_LOG row keyed by fileSerializeId and, when
 * pushMode is "true", pushed to the caller's RPC session. doTaskError writes and pushes the error
 * state the base class reports on a failure.
 */
package com.valvalio.biz.task;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.file.GWFileBean;
import com.valvalio.biz.bean.impexp.ImpExpDAO;
import com.valvalio.biz.message.MessageFactory;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.BaseException;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.FileManHelper;
import com.valvalio.common.util.FileTypeCheck;
import com.valvalio.common.util.IFileAction;
import com.valvalio.common.util.parser.ImpExpUtil;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.database.dbconn.DBConnection;
import org.apache.commons.io.FilenameUtils;
import com.valvalio.service.bean.BeanManager;
import com.wade.gateway.ftp.client.FTPClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 通用导入和模版下载，两个目的：简化导入导出配置，同时提供给自定义导入后台处理机制，此类可处理数据导入。
 */
public abstract class CustomImportTaskExecutor extends BizTaskExecutor {
	/* 日志 */
	private static final transient Logger log = Logger
			.getLogger(CustomImportTaskExecutor.class);

	/* 默认允许上传的文件类型 */
	private static final String FTP_FILE_TYPES = ".xls.xlsx.doc.docx.ppt.pptx.csv.txt.jpg.png.jpeg.gif.{num}";
	
	/* 需要检查BOM的文件类型 */
	private static final String[] CHECK_BOM_TYPES =  new String[]{"txt"};
	
	/* 导入日志数据源*/
	private static final String IMPEXP_LOG_DATASOURCE = GlobalCfg.getProperty("impexp.log.datasource", "cen1");
	
	/**
	 * 生成上传FTP过程中的文件ID<br>
	 * 
	 * @throws Exception
	 */
	public String makeFileId() throws Exception {
		// The id comes from the import/export manager's file action, which is bound to the current
		// visit first.
		IFileAction action = ImpExpUtil.getImpExpManager().getFileAction();

		action.setVisit(getVisit());

		return action.createFileId();
	}
	
	/**
	 * 判断文件类型是否被允许 <br>
	 * 
	 * @throws Exception
	 */
	private boolean isAllowFile(String fileName) throws Exception {
		// The extension is lower-cased, so 'DATA.XLS' is checked as 'xls'; a name with no dot
		// gives an empty extension.
		String fileType = FilenameUtils.getExtension(fileName).toLowerCase();
		if( fileType == null || "".equals(fileType.trim())) {
			// Files without an extension pass only when upload.filetype.nosuffix is "true".
			boolean nosuffix = "true".equals(GlobalCfg.getProperty("upload.filetype.nosuffix","false") ) ? true : false; // 无后缀的文件处理
			if(!nosuffix) {
				// 当无后缀文件处理配置关闭时，返回不可导入
				return false;
			}
		}
		// 获取白名单文件类型
		String allowTypes = GlobalCfg.getProperty("upload.filetype.all", FTP_FILE_TYPES);
		// 自动判断处理
		// 如果不是没后缀 而且 是.{num}，就跟{num}对比，如果是数字，那么就认定白名单通过
		if( fileType == null || "".equals(fileType.trim())) {
			// 无后缀的情况
		} else if ( fileType.matches("^[0-9]+$") && allowTypes.indexOf(".{num}")!=-1) {
			// A purely numeric extension, as in 'backup.20', passes whenever the list holds
			// '.{num}', as the default list does.
			return true;
		}
		
		// ".*" allows everything; otherwise the extension must stand in the list with its dot, e.g.
		// ".xls.doc", and a blank one got here only when files without one are allowed.
		if( allowTypes.indexOf(".*") != -1  // 是任意文件
			|| "".equals(fileType.trim())
			|| (allowTypes + ".").indexOf("." + fileType + ".")!=-1  //是白名单格式
			) {
			return true;
		}
		return false;
	}
	
	/**
	 * 根据bom数组前几位获取需跳过的字节数<br>
	 */
	public static int getBOMSkipSize(byte[] buf) {
		// 默认跳过的长度
		int skip = 0;
		// A null buffer skips nothing. The checks below compare signed bytes, so (byte)-2 and
		// (byte)-1 are FE and FF. UTF-32LE (FF FE 00 00) is tested before UTF-16LE (FF FE),
		// otherwise a UTF-32LE mark would skip only 2 of its 4 bytes.
		if(null == buf){
			return skip;
		}
        /**
         * Zero width no-break space   UTF-32BE  0000FEFF
         */
        if ((buf.length >= 4)
        		&& (buf[0] == (byte)0 && buf[1] == (byte)0 && buf[2] == (byte)-2 && buf[3] == (byte)-1)) {
        	// 文件前面4个字节跳过
            skip = 4;
        }
        /**
         * Zero width no-break space   UTF-32LE  FFFE0000 
         */
        else if ((buf.length >= 4)
        		&& (buf[0] == (byte)-1 && buf[1] == (byte)-2 && buf[2] == (byte)0 && buf[3] == (byte)0)) {
        	// 文件前面4个字节跳过
            skip = 4;
        }
        /**
         * Zero width no-break space   UTF-8  EF BB BF 
         */
        else if ((buf.length >= 3)
                && (buf[0] == (byte)-17 && buf[1] == (byte)-69 && buf[2] == (byte)-65)) {
            // 文件前面3个字节跳过
            skip = 3;
        }
        /**
         * Zero width no-break space   UTF-16BE  FEFF 
         */
        else if ((buf.length >= 2)
                && (buf[0] == (byte)-2 && buf[1] == (byte)-1)) {
            // 文件前面2个字节跳过
            skip = 2;
        }
        /**
         * Zero width no-break space   UTF-16LE FFFE
         */
        else if ((buf.length >= 2)
        		&& (buf[0] == (byte)-1 && buf[1] == (byte)-2)) {
        	// 文件前面2个字节跳过
        	skip = 2;
        }
        // Returns 0 when no mark matches, for example a buffer that starts with plain ASCII text.
        return skip;
	}

	/**
	 * 上传文档至FTP服务器，并存储相应的记录<br>
	 * 
	 * @param input
	 *            文件流
	 * 
	 * @return FileID 文件ID
	 * 
	 * @throws Exception
	 */
	protected String uploadErrorFile(String ftpSite, String fileName, String filePath, InputStream input) throws Exception {
		// A new file id is drawn before the type check and becomes the remote file name under
		// filePath.
		String fileId = makeFileId();
		fileName = FileManHelper.getFileName(fileName);
		// 判断文件类型是否允许
		if(!isAllowFile(fileName)) {
			throw new BaseException("FTP:10000",null,"上传文件时发现非法的文件类型");
		}
		String realPath = filePath + "/" + fileId;
		boolean checkBOM = FilenameUtils.isExtension(fileName, CHECK_BOM_TYPES); // 判断文件是否需要检测BOM格式
		// available() is taken as the full length and later trims the last chunk, so the stream
		// must report its whole remaining size up front.
		int fileSize = input.available();
		byte[] buf = new byte[1024];
		//读取文件流到
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// 是否检查过文件类型，此处是更为安全的处理<文件安全的最佳处理应该在读取文件至前APPSERVER时进行>
			boolean checked = false;
			// 记录循环次数 
			int count = 1;
			//读取至文件尾
			while(input.read(buf)!=-1){
				// 从前台传过来的文件，进行字节流分析，对于不允许的文件类型阻止入库
				if(!checked ) {
					// Only the first chunk's first four bytes are checked; a non -1 index from
					// FileTypeCheck names a forbidden type and aborts before anything is uploaded.
					int index = FileTypeCheck.isLegal(Arrays.copyOfRange(buf, 0, 4));
					if(index != -1){
						String fileType = FileTypeCheck.getFileType(index);
						throw new BaseException("FTP:10000",null,"不允许的文件类型" + fileType);
					}
					checked = true;
				}
				// 默认读取的长度
				int skip = 0;
				// 如果需要接续，是第一次读取字符就进行跳过处理文件
				if( checkBOM && count<=1) {
					// 跳过txt文件开头的BOM标识
					skip = getBOMSkipSize(buf);
				}
				
				/**
				 * 处理文件最后一批，防止脏字符进入
				 */
				int size = buf.length*count;
				// Worked example with fileSize 2500: chunks 1 and 2 end at 1024 and 2048 and are
				// written whole. Chunk 3 ends at 3072, so 2500 - 3072 + 1024 = 452 bytes are
				// written, which drops stale bytes left in buf from the previous read.
				if( size <= fileSize) {
					// skip is non-zero only on the first chunk of a txt file, where for example a
					// UTF-8 mark removes 3 bytes from the front.
					baos.write(buf, skip, buf.length - skip);
				} else {
					baos.write(buf, skip, fileSize-size + buf.length - skip);
				}
				count++;
			}
			
			// 提交FTP
			if (!FTPClient.uploadFile(ftpSite, realPath, baos.toByteArray())) {
				// A failed upload aborts before any file record is written.
				throw new BaseException("FTP:10001",null,"FTP网关上传文件失败");
			}
		
			// The file record is written only after the FTP upload succeeds; its FILE_SIZE is the
			// available() count, which includes any skipped BOM bytes.
			GWFileBean bean = BeanManager.createBean(GWFileBean.class);
	
			IData param = new DataMap();
	
			param.put("FILE_ID", fileId);
			param.put("FILE_NAME", fileName);
			param.put("FTP_SITE", ftpSite);
			param.put("FILE_PATH", filePath);
			param.put("FILE_TYPE", "1");
			param.put("FILE_KIND", "1");
			param.put("FILE_SIZE", String.valueOf(fileSize));
			param.put("CREA_STAFF", "");
			param.put("CREA_TIME", TimeUtil.getSysTime());
			param.put("ACTION", String.valueOf(3));
			param.put("GW", "TRUE");

			// 记录文件信息
			bean.createFile(param);
			return fileId;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			baos.close();
		}
	}
	
	/**
	 * 通过FTP下载导入文件到本地<br>
	 * 
	 * @param param 
	 * @throws Exception
	 */
	protected File getImportFile( Map<String,Object> param) throws Exception {
		// Both fileId and ftpSite come from the task parameters; a blank fileId or an unknown
		// record returns null, which execute turns into an exception.
		String fileId = (String)param.get("fileId");
		String siteId = (String)param.get("ftpSite");
		if(null == fileId || fileId.length()==0) {
			return null;
		}
		GWFileBean bean = BeanManager.createBean(GWFileBean.class);
		
		IData info = bean.queryFileById(fileId, siteId);
		if(info == null) {
			return null;
		}
		// The site and path used for the download come from the stored record; the ftpSite
		// parameter is used only for the lookup.
		String ftpSite = info.getString("FTP_SITE");
		String filePath = info.getString("FILE_PATH");
		
		
		// 下载文件到本地
		String localFilePath = FilenameUtils.concat(System.getProperty("java.io.tmpdir", ""), fileId);
		File file = new File(localFilePath);
		FTPClient.downloadFile(ftpSite, filePath +"/"+  fileId, localFilePath);
		return file;
	}
	
	
	/**
	 * 将导入的文件流构建成Workbook对象<br>
	 * @param input 导入流或已下载好的文件
	 * @throws Exception
	 */
	protected Workbook getWorkbook(InputStream input) throws Exception {
		// WorkbookFactory detects the HSSF or XSSF format from the stream content, so both .xls
		// and .xlsx input are accepted.
		Workbook workbook = WorkbookFactory.create(input);
		return workbook;
	}
	
	
	/**
	 * 业务自处理方法<br>
	 * @param param 任务参数
	 * @param input Workbook对象
	 * @param info 自定义任务信息，用于返回导入结果
	 * @throws Exception
	 */
	public abstract void executeImport(Map<String,Object> param, Workbook input,CustomTaskInfo info) throws Exception;
	
	/**
	 * 
	 * @param logId
	 * @param prog
	 * @param status
	 * @param errorUrl
	 * @param errorInfo
	 * @param errorStack
	 * @param fileId
	 * @param taskId
	 * @throws Exception
	 */
	protected void setStatus( String logId, String prog, String status, String errorUrl, String errorInfo, String errorStack, String fileId, String taskId)  throws Exception {
		// Writes one status row through the impexp.log.datasource setting (default cen1); callers
		// pass the batch serial id as logId.
		DBConnection conn = null;
		try {
			conn = new DBConnection(IMPEXP_LOG_DATASOURCE, true, false);
			ImpExpDAO dao = DAOManager.createDAO(ImpExpDAO.class);
			IData param = new DataMap();
			param.put("LOG_ID", logId);
			param.put("FILE_ID", fileId);
			param.put("TASK_ID", taskId);
			param.put("LOG_PROG", prog );
			param.put("LOG_STATUS", status);
			param.put("DOWNLOAD_URL", errorUrl);
			param.put("ERROR_INFO", errorInfo);
			param.put("ERROR_STACK", errorStack);
			param.put("CREATE_TIME", TimeUtil.getSysDate());
			param.put("CREATE_STAFF_ID", this.getVisit().getStaffId());
			// 更新消息体
			dao.update(conn, "TL_M_IMPEXP_LOG", param);
			conn.commit();
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			if( null != conn) {
				conn.rollback();
			}
		} finally {
			if(null != conn) {
				conn.close();
			}
		}
	}
	
	/**
	 * 推送到前台<br>
	 * @param errorUrl 错误文件下载地址
	 * @param errorInfo 错误信息
	 * @param rpcSessionId 前台的RPCSession标识
	 */
	protected void sendMessage(String errorUrl, String errorInfo, String rpcSessionId)  {
		// STATUS is always 'ok' in this message; error pushes are built separately in doTaskError.
		Map<String, Object> content = new HashMap<String,Object>();
		content.put("TYPE", BizConstants.MESSAGE.MSGTYPE_IMPORT);
		content.put("STATUS", "ok");
		content.put("DOWNLOAD_URL", errorUrl);
		content.put("ERROR_INFO", errorInfo);
		
		// 设置服务在系统内相关定位定息
		Map<String, Object> message = new HashMap<String,Object>();
		message.put("SESSION_ID", rpcSessionId);
		message.put("CONTENT", content);
		
		// 存在实时会话，直接推送前台并由前台处理是否通知给用户
		try {
			MessageFactory.sendMessage(message);
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	 /**
	  * The success-path setStatus runs inside the try, while error-file handling and the push run
	  * only after the input file has been closed and deleted.
	  */
	 @Override
	 public boolean execute(IData param) throws Exception {
		// 流水号
		String taskLogId = getTaskLogId();
		//前台的RPCSession标识，用于通过实时通道推送给相关前台服务
		String rpcSessionId = (String) param.get("rpcSessionId");
		//是否进行推送
		String pushMode = (String) param.get("pushMode");
		
		//批量导入的批量ID
		String serializeId = (String) param.get("fileSerializeId");
		//导入结果通过FTP进行传输
		String ftpSite = (String) param.get("ftpSite");
		// 导入文件ID
		String fileId = (String) param.get("fileId");
		// 任务ID
		String taskId = (String) param.get("serviceName");
		// 导入文件输入流
		InputStream input = null;
		// 自定义任务信息返回
		CustomTaskInfo info = new CustomTaskInfo();
		// 错误文件名
		String fileName = "导入失败文件[" + taskLogId+ "].xls";
		// Office文件
		Workbook workbook  = null;
		
		// The error file name embeds taskLogId, so each run writes its own error workbook in the
		// temp directory and offers its own download name.
		File file = null;
		try {
			// 转换本地供POI处理的文件
			file = getImportFile(param);
			if(null == file) {
				throw new Exception("无法获取导入的文件，fileId=" +fileId);
			}
			// 构建读取文件流
			input = new FileInputStream(file);
			// 构建Workbook对象
			workbook  = getWorkbook(input);
			// 设置错误文件名
			info.setErrorFile(FilenameUtils.concat(System.getProperty("java.io.tmpdir", ""), fileName)); 
			// 执行导入
			this.executeImport(param, workbook, info);
			// 全量成功的情况，记录日志入库和失败信息入库
			if(!info.isError()) {
				// 批量成功提交再更新数据库
				setStatus(serializeId,"100","ok","",info.getSuccessInfo(),null,fileId,taskId);
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			StringWriter sw = new StringWriter(1024);
			e.printStackTrace(new PrintWriter(sw));
			String stack = sw.toString();
			// Stacks are cut to 4000 characters before storing; for example, a 5200-character
			// trace keeps its first 4000.
			if (stack.length() >= 4000) {
				stack = stack.substring(0, 4000);
			}
			// 抛出异常导入失败
			setStatus(serializeId,"100","error",null, e.getMessage(),stack,fileId,taskId);
			// The error status is written before rethrowing, and the finally block still closes
			// the stream and deletes the local copy.
			throw e;
		} finally {
			// 关闭读取输入流
			if(null != input) {
				input.close();
			}
			// 删除本地导入文件
			if(null != file) {
				file.delete();
			}
		}
		
		// 部分成功 + 全部失败
		if(info.isError()) {
			// When it sets the error flag, the subclass must have saved its error workbook at
			// info.getErrorFile(); a missing file makes the FileInputStream fail and the task ends
			// with an error.
			File errorFile = new File(info.getErrorFile()); // 传递POI处理保存的文件
			// 处理失败的文件输入流
			FileInputStream errorFileInput = null;
			// 读写异常文件
			try {
				errorFileInput = new FileInputStream(errorFile);
				// 上传错误文件
				String errorFileId = this.uploadErrorFile(ftpSite, fileName, "upload/import", errorFileInput);
				StringBuilder sb = new StringBuilder();
				// Builds a relative download link; realName is URL-encoded with the global charset
				// so the non-ASCII file name survives the query string.
				sb.append("attach?action=download&fileId=" + errorFileId );
				sb.append("&realName=" + URLEncoder.encode(fileName, GlobalCfg.getCharset())  );
				// 设置错误下载文件连接
				info.setErrorUrl( sb.toString());
			} catch(Exception e) {
				log.error(e.getMessage(), e);
				StringWriter sw = new StringWriter(1024);
				e.printStackTrace(new PrintWriter(sw));
				String stack = sw.toString();
				if (stack.length() >= 4000) {
					stack = stack.substring(0, 4000);
				}
				setStatus(serializeId,"100","error",null, e.getMessage(),stack,fileId,taskId);
				// 抛出异常导入失败
				throw e;
			} finally {
				if( null != errorFileInput ) {
					errorFileInput.close();
				}
				// 删除导入失败文件
				if(null != errorFile) {
					// The local error workbook is removed whether or not the upload succeeded.
					errorFile.delete();
				}
			}
			
			// 批量回写消息头, 状态
			setStatus(serializeId,"100",info.getStatus(),info.getErrorUrl(), info.getErrorInfo(), info.getErrorInfo(),fileId, taskId);
			
		}
		// 推送
		if ("true".equals(pushMode)) {
			// pushMode must be exactly 'true'. On full success the pushed URL and info are
			// whatever executeImport left, by default null and empty.
			sendMessage(info.getErrorUrl(), info.getErrorInfo(), rpcSessionId);
		}
		return true;
	}
	
	@Override
	public void doTaskError(String taskLogId, IData param, Exception ex) throws Exception {
		// Uses a raw prepared statement instead of the DAO that setStatus uses.
		DBConnection conn = null;
		PreparedStatement stmt = null;

		//前台的RPCSession标识，用于通过实时通道推送给相关前台服务
		String rpcSessionId = (String) param.get("rpcSessionId");
		//是否进行推送
		String pushMode = (String) param.get("pushMode");
		
		try {
			// 获取异常处理数据库连接
			conn = new DBConnection("cen1", true, false);
			
			//批量导入的批量ID
			String serializeId = param.getString("fileSerializeId");
			
			// This writes to tl_m_impexp_log on "cen1", while setStatus writes to the same table
			// on the configured datasource.
			stmt = conn.prepareStatement("update tl_m_impexp_log set LOG_PROG='100', LOG_STATUS='error', ERROR_INFO=?, ERROR_STACK=? where LOG_ID=?");
			
			StringWriter sw = new StringWriter(1024);
			ex.printStackTrace(new PrintWriter(sw));
			String stack = sw.toString();
			if (stack.length() >= 4000) {
				stack = stack.substring(0, 4000);
			}
			String errorinfo = ex.getMessage();
			// A blank message, or one containing 'Exception' such as a wrapped class name, is
			// dropped so that only the log reference is stored.
			if (null == errorinfo || errorinfo.length() == 0 || errorinfo.indexOf("Exception")!=-1) {
				errorinfo = "";
			}
			// The stored text starts with a pointer to the task log id and the batch serial id,
			// and colons are removed, so 'row 3: bad date' becomes 'row 3 bad date'.
			errorinfo = "请查看后台日志[任务流水" + this.getTaskLogId() + "日志流水" + serializeId + "]" + errorinfo.replaceAll(":", "");
			stmt.setString(1, errorinfo);
			stmt.setString(2, stack);
			stmt.setString(3, serializeId);
			stmt.executeUpdate();

			// Committed before pushing, so the row shows the error even if the push fails.
			conn.commit();


			if ("true".equals(pushMode)) {
				
				Map<String, Object> content = new HashMap<String,Object>();
				content.put("TYPE", BizConstants.MESSAGE.MSGTYPE_IMPORT);
				content.put("STATUS", "error");
				content.put("ERROR_INFO", errorinfo);
				
				// 设置服务在系统内相关定位定息
				Map<String, Object> message = new HashMap<String,Object>();
				message.put("SESSION_ID", rpcSessionId);
				message.put("CONTENT", content);
				
				// 存在实时会话，直接推送前台并由前台处理是否通知给用户
				try {
					MessageFactory.sendMessage(message);
				} catch (Exception e) {
					log.error(e);
				}
			}
		} catch (Exception e0) {

			// Failures are rolled back and only logged; nothing is rethrown from this catch, so
			// the base class goes on to rethrow the original task exception.
			if (conn != null) {
				conn.rollback();
			}

			log.error(e0.getMessage(), e0);
		} finally {
			try {
				// The statement is closed before its connection, and close errors are only logged.
				if (stmt != null) stmt.close();
				if (conn != null) conn.close();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}

	}
}
