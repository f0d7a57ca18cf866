/*
 * Imports an uploaded Excel file through the advanced reader and then writes a workbook of the
 * failed rows. execute stores the request and loads the sheet configuration. It finds the uploaded
 * file's id in the log row, runs the import with the subclass's handler and writes the failure
 * file from getErrorResultDatas. It then sums the error counts and updates the log with the
 * failure file's URL and a "succeeded,failed" count pair.
 */
package com.valvalio.biz.impexp;

import com.valvalio.biz.bean.impexp.ImpExpBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.IDealData;
import com.valvalio.common.util.IResultData;
import com.valvalio.common.util.parser.ExcelConfig;
import com.valvalio.common.util.parser.ImpExpUtil;
import com.valvalio.service.bean.BeanManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * ClassName:AdvanceImportTaskExecutor 
 */
public abstract class AdvanceImportTaskExecutor extends ImportTaskExecutor
{
    
    /**
     * One cached pool is shared by every instance of every subclass; such a pool creates threads
     * on demand.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    
    /**
     * Assigned at the start of execute, so getImportDealData, getErrorResultDatas and
     * getErrorDealData overrides can read the request through getParams.
     */
    private IData params = null;
    
    public IData getParams()
    {
        return params;
    }
    
    private void setParams(IData params)
    {
        this.params = params;
    }

    /** 取得导入的处理 */
    public abstract IDealData getImportDealData();
    
    /** 取得错误的报表 */
    public abstract IResultData[] getErrorResultDatas();
    
    /** 取得失败报表的处理 */
    public IDealData getErrorDealData()
    {
        // Default failure-file handler is null and is passed unchanged to the error export.
        return null;
    }
    
    @Override
    public boolean execute(IData param) throws Exception
    {
        setParams(param);
        
        String serializeId = param.getString("fileSerializeId");
        String taskLogId = getTaskLogId();
        // The task log id is put in brackets inside the failure file's name.
        String fileName = "导入失败文件[" + taskLogId + "].xls";
        String errorUrl;
        String config = param.getString("config");
        // The sheet list is parsed from the config parameter before the try block.
        List<?> configData = ExcelConfig.getSheets(config);
        long totalCountData = 0;
        long errorCountData = 0;
        
        Future<String> future = null;
        
        // The same array is written to the failure file and later summed for the error count.
        IResultData[] errorResultDatas = getErrorResultDatas();
        IDealData errorDealData = getErrorDealData();

        ImpExpBean bean;
        String errorFileId = null;
        
        try {
            ImpExpUtil.getImpExpManager().getFileAction().setVisit(getVisit());
            
            bean = BeanManager.createBean(ImpExpBean.class);
            // The log row created when the task was registered holds FILE_ID, the uploaded file
            // that is read below.
            IData logInfo = bean.queryImpExpLogById(serializeId);
            String posXStr = param.getString("posX");
            String posYStr = param.getString("posY");
            
            IDealData dealData = getImportDealData();
            // Blank posX or posY means offset 0, as in the export executor.
            ImpExpUtil.beginImportAdvanceExcel(taskLogId, logInfo.getString("FILE_ID"), configData, dealData, StringUtils.isNotBlank(posXStr) ? Integer.parseInt(posXStr) : 0, StringUtils.isNotBlank(posYStr) ? Integer.parseInt(posYStr) : 0);
            
            // Read from the import handler once the import returns, and used as the total in
            // ERROR_INFO.
            totalCountData = dealData.getCount();        
            
            // The failure workbook is written on this thread, so errorFileId is set whenever this
            // block completes.
            errorFileId = ImpExpUtil.beginExportAdvanceExcel(taskLogId, param, fileName, errorResultDatas, errorDealData);

        } catch (Exception e) {
            
            throw e;
        } finally {
            if (future != null)
                future.cancel(true);
        }
        
        param.put("FILE_TYPE", "7");// 设置为server端导入失败
        try {

            if (errorFileId == null)
                errorFileId = future.get(30, TimeUnit.MINUTES);

            // Null entries are skipped, and every other result adds its count to the error total.
            for (IResultData errorResult : errorResultDatas) {
                if (errorResult != null)
                    errorCountData += errorResult.getCount();
            }
            
            errorUrl = ImpExpUtil.getDownloadPath(errorFileId, fileName);
            // Gives succeeded and failed counts separated by a comma; a total of 100 with 7 errors
            // gives "93,7".
            String errorInfo = (totalCountData - errorCountData) + "," + errorCountData;
            IData logData = new DataMap();
            logData.put("LOG_ID", serializeId);
            logData.put("LOG_PROG", "100");
            logData.put("LOG_STATUS", "ok");
            // The download link points at the failure workbook, not at the imported file.
            logData.put("DOWNLOAD_URL", errorUrl);
            logData.put("ERROR_INFO", errorInfo);
            logData.put("ERROR_STACK", null);
            
            bean = BeanManager.createBean(ImpExpBean.class);
            bean.updateImpExpLogById(logData);
        } catch (Exception e) {
            throw e;
        } finally {
            if (future != null)
                future.cancel(true);
        }
        return true;
    }

    @Override
    public IDataset executeImport(IData param, IDataset data) throws Exception
    {
        // Returns null, because the import runs in execute.
        return null;
    }

    /**
     * Holds the arguments of one failure-file export. It carries the visit so that call can
     * install it on the file action in whichever thread runs it.
     */
    class AsyncWriteErrorExcel implements Callable<String>{
        private String taskLogId;
        private IData param;
        private String fileName;
        private IResultData[] resultDatas;
        private IDealData dealData;
        private IVisit visit;
        
        public AsyncWriteErrorExcel(String taskLogId, IData param, String fileName, 
        		IResultData[] resultDatas, IDealData dealData, IVisit visit){
        
            this.taskLogId = taskLogId;
            this.param = param;
            this.fileName = fileName;
            this.resultDatas = resultDatas;
            this.dealData = dealData;
            this.visit = visit;
        }
        
        @Override
        public String call() throws Exception
        {
            // The visit is set before writing, as execute does on its own thread.
            ImpExpUtil.getImpExpManager().getFileAction().setVisit(visit);
            return ImpExpUtil.beginExportAdvanceExcel(taskLogId, param, fileName, resultDatas, dealData);
        }
        
    }

}
