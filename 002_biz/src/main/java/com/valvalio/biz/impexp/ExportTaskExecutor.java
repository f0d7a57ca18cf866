/*
 * Runs an export as a background task: execute pages through the subclass's executeExport and
 * gathers every page into one dataset, then doExport writes the file through ImpExpUtil and
 * returns its id and download path. On success, the impexp log row for fileSerializeId is marked
 * complete through ImpExpBean, and when pushMode is "true" an export message goes to the
 * rpcSessionId session. doTaskError instead writes an error status, message and truncated stack
 * trace to the same log row with direct SQL. main and test drive the same paging loop against a
 * stub source.
 */
package com.valvalio.biz.impexp;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.impexp.ImpExpBean;
import com.valvalio.biz.message.MessageFactory;
import com.valvalio.biz.task.BizTaskExecutor;
import com.valvalio.common.BaseException;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.util.parser.ImpExpUtil;
import com.valvalio.database.config.DatabaseCfg;
import com.valvalio.database.dbconn.DBConnection;
import com.valvalio.service.bean.BeanManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 导出用线程任务执行器
 * 
 */

public abstract class ExportTaskExecutor extends BizTaskExecutor {

    private static final transient Logger log = Logger.getLogger(ExportTaskExecutor.class);

    /**
     * One Pagination is reused for every page, and these set its page size and fetch size.
     */
    private static final int EXPORT_FETCH_SIZE = 1000;
    private static final int EXPORT_PAGE_SIZE = 5000;
    private static final int EXPORT_FILE_SIZE = 100;

    public ExportTaskExecutor() {
        super();
    }

    public boolean execute(IData param) throws Exception {
        
        String taskLogId = this.getTaskLogId();

        String rpcSessionId = (String) param.get( "rpcSessionId");
        String pushMode = (String) param.get( "pushMode");
        String fileName = param.getString("fileName");
        String serializeId = param.getString("fileSerializeId");

        
        // Only the first page is asked for a total count, because the loop clears needCount after
        // it; the page count known after that call bounds the remaining iterations.
        Pagination pagin = new Pagination();
        pagin.setPageSize(EXPORT_PAGE_SIZE);
        pagin.setNeedCount(true);
        pagin.setFetchSize(EXPORT_FETCH_SIZE);
        
        String errorinfo = "";
        String status = "ok" ;
        String downUrl = "";
        try {
        	IDataset[] array = new DatasetList[1];
        	IDataset rows = new DatasetList();
        	// Pages run from pagin.getCurrent() up to getPageCount(); a null page adds nothing but
        	// still advances the page number.
        	while(pagin.getCurrent() <= pagin.getPageCount()){
        		IDataset ds = this.executeExport(param, pagin);
        		if (log.isDebugEnabled()) {
        		    log.debug(String.format("分页导出%d条,当前导出%d页,共%d页.", pagin.getCount(),pagin.getCurrent(),pagin.getPageCount()));
        		}
        		if (ds != null) {
        			rows.addAll(ds);
        		}
        		// The limit is checked after each page is appended, so up to one page beyond it is
        		// held before the task stops. With a limit of 10000 and pages of 5000, two pages
        		// reach 10000 without failing, and the third throws at 15000.
        		if(rows.size() > DatabaseCfg.getLimit()) {
        			throw new Exception(String.format("结果集[%d]溢出，系统开启自我保护", DatabaseCfg.getLimit()));
        		}
        		pagin.setCurrent( pagin.getCurrent() + 1);
        		pagin.setNeedCount(false);
        	}
        	array[0] = rows;
        	// All rows go to doExport as a single-element array, so the file is built from one
        	// dataset; ret[0] is the file id and ret[1] the download URL.
        	String[] ret = this.doExport(taskLogId, param, fileName, array);
            String fileId = ret[0];
            downUrl = ret[1];
            
            // The log row is set to progress 100 with the file id and URL before the push message
            // is sent, so a failed send leaves the log already complete.
            ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
            IData logData = new DataMap();
            logData.put("LOG_ID", serializeId);
            logData.put("FILE_ID", fileId);
            logData.put("LOG_PROG", "100");
            logData.put("LOG_STATUS", status);
            logData.put("DOWNLOAD_URL", downUrl);
            logData.put("ERROR_INFO", errorinfo);
            logData.put("ERROR_STACK", "");
            bean.updateImpExpLogById(logData);
            
            if ("true".equals(pushMode)) {
                Map<String, Object> content = new HashMap<String, Object>();
                content.put("TYPE", BizConstants.MESSAGE.MSGTYPE_EXPORT);
                content.put("STATUS", "ok");
                content.put("DOWNLOAD_URL", downUrl);
                content.put("ERROR_INFO", errorinfo);
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("SESSION_ID", rpcSessionId);
                message.put("CONTENT", content);
                // A failed push is only logged, so execute still returns true.
                try {
                    MessageFactory.sendMessage(message);
                } catch (Exception e) {
                    log.error(e);
                }
            }
           
        }catch(Exception e) {
    		throw e;
    	}
        return true;
    }

    

    /**
     * 生成导出文件并返回文件ID和下载地址
     * @param taskLogId
     * @param param
     * @param fileName
     * @param source
     * @return 0 文件ID、1 下载地址
     * @throws Exception
     */
    protected String[] doExport (String taskLogId, IData param ,
            String fileName , IDataset[] source) throws Exception {
    	// The file action is given this task's visit before beginExport is called.
    	ImpExpUtil.getImpExpManager().getFileAction().setVisit(this.getVisit());
    	String fileId = ImpExpUtil.beginExport(taskLogId, param, fileName, source);
        String downUrl = ImpExpUtil.getDownloadPath(fileId, fileName);
        return new String[] {fileId, downUrl};
    }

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
            // Traces of 2000 characters or more keep only their first 2000; for example, a
            // 2600-character trace keeps characters 0 to 1999.
            StringWriter sw = new StringWriter(2000);
            e.printStackTrace(new PrintWriter(sw));
            String stack = sw.toString();
            
            if (stack.length() >= 2000) {
                stack = stack.substring(0, 2000);
            }
            String errorinfo = e.getMessage();
            // Messages that are null, empty or contain "Exception" are dropped. Any other message
            // loses every colon and follows a prefix naming the task log id and serialize id, so
            // "file: missing" is stored as the prefix plus "file missing".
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
                content.put("TYPE", BizConstants.MESSAGE.MSGTYPE_EXPORT);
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
    
    /**
     * Returns the rows for the page set in pagin. execute treats a null return as an empty page.
     */
    public abstract IDataset   executeExport(IData param,Pagination pagin) throws Exception ;
    
    public static final int EXPORT_STATUS_PARSEDATA = 1;
    public static final int EXPORT_STATUS_DEALDATA = 2;//处理数据
    public static final int EXPORT_STATUS_DEALERROR = 3;//处理异常数据
    public static final int EXPORT_STATUS_DEALFINISH = 4;//处理完成

    /**
     * Runs the paging loop with page size 3 against test() and prints the gathered row count.
     * Unlike execute, it checks the running size before each fetch and never clears needCount.
     */
    public static void main(String[] args) throws Exception {
    	Pagination pagin = new Pagination();
        pagin.setPageSize(3);
        pagin.setNeedCount(true);
        pagin.setFetchSize(EXPORT_FETCH_SIZE);
        
        IDataset[] array = new DatasetList[1];
    	IDataset rows = new DatasetList();
    	int size = 0;
    	while(pagin.getCurrent() <= pagin.getPageCount()){
    		if(size > DatabaseCfg.getLimit()) {
    			throw new BaseException("");
    		}
    		IDataset ds = test(pagin);
    		if (ds != null) {
    			rows.addAll(ds);
    			size += ds.size();
    		}
    		pagin.setCurrent( pagin.getCurrent() + 1);
    	}
    	array[0] = rows;
    	System.out.println(rows.size());
    }
    
    /**
     * With no pagin or a non-positive page size, this returns an empty list and leaves the count
     * alone. Otherwise it sets the count to 1000000 when a count is needed, or for a count-only
     * call that has no count yet, and keeps the existing count in other cases. Every path returns
     * an empty list.
     */
    public static IDataset test(Pagination pagin){
           boolean isrange;
           long count;
           isrange = pagin!=null && pagin.getPageSize()>0;
           count = 0;
           if(isrange){
               if(pagin.isOnlyCount()){
                   pagin.setCount(pagin.getCount()>0?pagin.getCount():1000000L);
                   return new DatasetList();
               }
               if(pagin.isNeedCount())
                   count = 1000000L;
               else
                   count = pagin.getCount();
           }
           if(!isrange || count != 0L || !pagin.isNeedCount()){
               IDataset rows = new DatasetList();
               if(isrange)
                   pagin.setCount(count);
               return rows;
           } else {
               pagin.setCount(count);
               return new DatasetList();
           }
    }
}
