/*
 * Runs an import as a background task. getImportData reads the uploaded file id from the impexp
 * log row for fileSerializeId and parses that file with ImpExpUtil using the sheet config. execute
 * then hands each parsed sheet to the subclass's executeImport. Rows it rejects are merged with
 * the parse errors and written to an error workbook, which is uploaded and linked from the log
 * row; that row is marked complete with the right and error counts. When pushMode is "true", a
 * message also goes to the rpcSessionId session, and doTaskError records an error status instead.
 */
package com.valvalio.biz.impexp;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.impexp.ImpExpBean;
import com.valvalio.biz.message.MessageFactory;
import com.valvalio.biz.task.BizTaskExecutor;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.parser.ExcelConfig;
import com.valvalio.common.util.parser.ImpExpUtil;
import com.valvalio.database.dbconn.DBConnection;
import com.valvalio.service.bean.BeanManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 导入用线程任务执行器
 * 
 */
public abstract class ImportTaskExecutor extends BizTaskExecutor {

    private static final transient Logger log = Logger.getLogger(ImportTaskExecutor.class);

    /**
     * These values match ExportTaskExecutor's EXPORT_STATUS_* constants.
     */
    public static final int IMPORT_STATUS_PARSEDATA = 1;
    public static final int IMPORT_STATUS_DEALDATA = 2;
    public static final int IMPORT_STATUS_DEALERROR = 3;
    public static final int IMPORT_STATUS_DEALFINISH = 4;

    public ImportTaskExecutor() {
        super();
    }

    /**
     * 提取公共方法将导入文件解析成数据集合
     * 
     * @param param
     * @param configData
     * @return 解析后的数据集合
     * @throws Exception
     */
    private IData getImportData(IData param , List<?> configData) throws Exception {
        String serializeId = param.getString("fileSerializeId");
        try {
        	// The file action is given this task's visit before any file is read.
        	ImpExpUtil.getImpExpManager().getFileAction().setVisit(this.getVisit());
            // 根据serializeId获得文件的FileId
            ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
            // FILE_ID from this log row names the file that beginImport parses.
            IData logInfo = bean.queryImpExpLogById(serializeId);

           
            String posX = (String) param.get("posX");
            String posY = (String) param.get("posY");
    		String txtSplit = (String) param.get("txtSplit");
            // Blank or missing offsets default to 0; a non-numeric value (spaces aside) throws
            // NumberFormatException.
            int pos_x = 0,pos_y=0;
            if(posX != null && !"".equals(posX.trim())){
            	pos_x = Integer.parseInt(posX.trim());
            }
            if(posY != null && !"".equals(posY.trim())){
            	pos_y = Integer.parseInt(posY.trim());
            }
            // The returned map must carry the sheet, right and error arrays plus rightCount and
            // errorCount, which execute reads; a null result is turned into an exception here.
            IData data = ImpExpUtil.beginImport(serializeId, logInfo.getString("FILE_ID"), configData, pos_x, pos_y,txtSplit);
            

            if(null == data){
            	throw new Exception("文件解析失败，获取数据集为空");
            }
            return data;
            
        } catch (Exception e) {
            throw e;
        }
    }

    public boolean execute(IData param) throws Exception {
        // 获取导入数据
    	String rpcSessionId = (String) param.get( "rpcSessionId");
    	String pushMode = (String) param.get( "pushMode");
    	String ftpSite = param.getString("ftpSite");
    	String serializeId = param.getString("fileSerializeId");
    	
    	String taskLogId = this.getTaskLogId();
    	// The error workbook is uploaded under this name, which embeds the task log id.
    	String fileName = "导入失败文件["+taskLogId+"].xls";
    	String config = param.getString("config");
    	
    	// The same sheet config drives both the parsing and the error workbook written later.
    	List<?> configData = ExcelConfig.getSheets(config);
        IData data = this.getImportData(param, configData);
        
        if (null == data) {
            return false;
        }
        // 界面上设定的sheet 对应到Excel上的sheet的对应关系
        IData[] sheet = (IData[])data.get("sheet"); 
        
    	// 按导入文件顺序的数据源数组, 就是文件原始顺序
        IDataset[] source = (IDataset[])data.get("right");
        
        // 错误数据
        IDataset[] error = (IDataset[])data.get("error");
        int rightCount = data.getInt("rightCount");
        int errorCount = data.getInt("errorCount");
        String errorinfo = "";
        String status = "ok" ;
        String stack = null;
        try {
        	// sheet, source and error are indexed in parallel, so sheet and error need at least as
        	// many entries as source. Each sheet's config reaches executeImport through param
        	// under "sheet". Rejected rows move from the right count to the error count: 100 right
        	// and 5 errors with 3 rejected gives errorinfo "97,8".
        	for (int i = 0; i < source.length; i++) {
        		param.put("sheet", sheet[i]);
        		IDataset importError = this.executeImport(param, source[i]);
            	if (importError != null) {
            		error[i].addAll(importError);
            		rightCount -= importError.size();
            		errorCount += importError.size();
            	}
        	}
        	errorinfo = rightCount+","+errorCount;
        } catch(Exception e) {
    		throw e;
    	}

    	
        param.put("FILE_TYPE", "7");
        
        File errorFile = null;
		FileInputStream fis = null;
		try{
			// The error workbook is written even when no rows failed, so every successful run
			// records a download URL.
			errorFile = ImpExpUtil.writeExcelData(error, "/", null, configData, 3, 0, 0);
			
			fis = new FileInputStream(errorFile);
			// The upload goes to ftpSite under upload/import, and the returned file id plus the
			// display name form a relative attach download URL.
			String errorFileId = ImpExpUtil.getImpExpManager().getFileAction().upload(fis,ftpSite,"upload/import",fileName);
			StringBuilder sb = new StringBuilder();
			sb.append("attach?action=download&fileId=" + errorFileId);
			sb.append("&realName=" + fileName);
			String errorUrl = sb.toString();
			
			// Status stays "ok" even when rows failed; failures show only in the counts in
			// ERROR_INFO and in the error file, and ERROR_STACK is written as null.
			IData logData = new DataMap();
            logData.put("LOG_ID", serializeId);
            logData.put("LOG_PROG", "100");
            logData.put("LOG_STATUS", status);
            logData.put("DOWNLOAD_URL", errorUrl);
            logData.put("ERROR_INFO", errorinfo);
            logData.put("ERROR_STACK", stack);

            ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
            bean.updateImpExpLogById(logData);
            
            if ("true".equals(pushMode)) {
                // 发送完成消息
                Map<String, Object> content = new HashMap<String, Object>();
                content.put("TYPE", BizConstants.MESSAGE.MSGTYPE_IMPORT);
                content.put("STATUS", "ok");
                content.put("DOWNLOAD_URL", errorUrl);
                content.put("ERROR_INFO", errorinfo);
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("SESSION_ID", rpcSessionId);
                message.put("CONTENT", content);
                try {
                    // A failed push is only logged, so execute still returns true.
                    MessageFactory.sendMessage(message);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        
		}catch(Exception e) {
			throw e;
		}finally {
			// The stream is closed and the local error file deleted whether or not the upload and
			// log update succeed.
			if(null != fis){
				fis.close();
			}
			if(errorFile != null){
				errorFile.delete();
			}
		}
        
        

        return true;
    }

    /**
     * 抽象方法由具体任务实体编写.
     * 
     * @param param
     * @param source
     * @return error 错误数据集合
     * @throws Exception
     */
    public abstract IDataset executeImport(IData param, IDataset source) throws Exception;

    @Override
    public void doTaskError(String taskLogId, IData param, Exception e) throws Exception {

        DBConnection conn = null;
        PreparedStatement stmt = null;
        String rpcSessionId = (String) param.get( "rpcSessionId");
        String pushMode = (String) param.get( "pushMode");
        try {
            // The update runs on its own connection and is committed explicitly. On failure it is
            // rolled back and only logged, and close errors are logged too, so these steps never
            // throw out of doTaskError.
            conn = new DBConnection("cen1", true, false);
            String serializeId = param.getString("fileSerializeId");
            String sql = "update tl_m_impexp_log set LOG_PROG='100', LOG_STATUS='error', "
                    + "ERROR_INFO=?, ERROR_STACK=? where LOG_ID=?";

            stmt = conn.prepareStatement(sql);
            StringWriter sw = new StringWriter(1024);
            e.printStackTrace(new PrintWriter(sw));
            String stack = sw.toString();
            // Traces of 4000 characters or more keep only their first 4000, twice the export
            // limit; a 5000-character trace keeps characters 0 to 3999.
            if (stack.length() >= 4000) {
                stack = stack.substring(0, 4000);
            }
            String errorinfo = e.getMessage();
            // Null, empty or "Exception"-bearing messages are dropped. Any other message loses
            // every colon and follows a prefix naming the task log id and serialize id, so "row:
            // bad" is stored as the prefix plus "row bad".
            if(null == errorinfo || errorinfo.length() == 0 || errorinfo.indexOf("Exception") != -1 ){
            	errorinfo = "" ; 
            }
            errorinfo = "请查看后台日志[任务流水"+this.getTaskLogId()  + "日志流水" + serializeId + "]"+ errorinfo.replaceAll(":","");
            stmt.setString(1, errorinfo);
            stmt.setString(2, stack);
            stmt.setString(3, serializeId);
            stmt.executeUpdate();
            conn.commit();
            
            if ("true".equals(pushMode)) {
                Map<String, Object> content = new HashMap<String, Object>();
                content.put("TYPE", BizConstants.MESSAGE.MSGTYPE_IMPORT);
                content.put("STATUS", "error");
                content.put("ERROR_INFO", errorinfo);
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("SESSION_ID", rpcSessionId);
                message.put("CONTENT", content);
                try {
                    MessageFactory.sendMessage(message);
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        } catch (Exception ex) {
            if (conn != null) {
                conn.rollback();
            }
            log.error(ex.getMessage(), ex);
        } finally {
            try {
               
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }

            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }

        }
    }
}
