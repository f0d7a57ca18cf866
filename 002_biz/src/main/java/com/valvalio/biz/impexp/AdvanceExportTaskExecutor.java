/*
 * Runs an export through the advanced Excel writer and then marks its log record finished. execute
 * first stores the request so subclass overrides can read it through getParams. It then asks for
 * the subclass's result data and optional deal handler, writes the workbook, builds the download
 * URL and updates the log row keyed by fileSerializeId.
 */
package com.valvalio.biz.impexp;

import com.valvalio.biz.bean.impexp.ImpExpBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.util.IDealData;
import com.valvalio.common.util.IResultData;
import com.valvalio.common.util.parser.ImpExpUtil;
import com.valvalio.service.bean.BeanManager;

import org.apache.commons.lang.StringUtils;

/**
 * ClassName:AdvanceExportTaskExecutor 
 */
public abstract class AdvanceExportTaskExecutor extends ExportTaskExecutor
{
    
    /**
     * Set at the start of execute, before getDealData and getResultData run; null until then.
     */
    private IData params = null;
    
    /** 取得需要导出的数据 */
    public abstract IResultData[] getResultData();
    
    /** 取得导出处理 */
    public IDealData getDealData()
    {
        // Default handler is null, and that null is passed straight on to the export.
        return null;
    }
    
    public IData getParams()
    {
        return params;
    }
    
    private void setParams(IData params)
    {
        this.params = params;
    }

    @Override
    public boolean execute(IData param) throws Exception
    {
        setParams(param);
        
        String taskLogId = getTaskLogId();
        String fileName = param.getString("fileName");
        String serializeId = param.getString("fileSerializeId");
        
        String errorinfo = "";
        String status = "ok";
        String fileId;
        String downUrl = "";
        
        try{
            
            IDealData dealData = getDealData();
            IResultData[] resultDatas = getResultData();
            
            // The current visit is placed on the shared file action before any file is written.
            ImpExpUtil.getImpExpManager().getFileAction().setVisit(getVisit());
            String posXStr = param.getString("posX");
            String posYStr = param.getString("posY");

            // posX and posY are optional offsets: blank gives 0, and non-numeric text makes
            // Integer.parseInt throw. For example, posX "3" and posY "" give offsets 3 and 0.
            fileId = ImpExpUtil.beginExportAdvanceExcel(taskLogId, fileName, 
                    param, param.getString("ftpSite"), param.getString("config"), param.getString("model"), resultDatas,
                    dealData, -1, StringUtils.isNotBlank(posXStr) ? Integer.parseInt(posXStr) : 0, StringUtils.isNotBlank(posYStr) ? Integer.parseInt(posYStr) : 0);
            
            downUrl = ImpExpUtil.getDownloadPath(fileId, fileName);
            
            // 更新日志
            ImpExpBean bean = BeanManager.createBean(ImpExpBean.class);
            IData logData = new DataMap();
            // The row updated is the one BizImpExpAction.callService created with LOG_ID equal to
            // fileSerializeId.
            logData.put("LOG_ID", serializeId);
            logData.put("FILE_ID", fileId);
            // Progress 100 with status ok is what getProgressData reports back as a finished task.
            logData.put("LOG_PROG", "100");
            logData.put("LOG_STATUS", status);
            logData.put("DOWNLOAD_URL", downUrl);
            logData.put("ERROR_INFO", errorinfo);
            logData.put("ERROR_STACK", "");
            
            bean.updateImpExpLogById(logData);
            
            return true;
        }catch(Exception e){
            throw e;
        }
    }

    @Override
    public IDataset executeExport(IData param, Pagination pagination) throws Exception
    {
        // Returns null, because this executor produces its file in execute.
        return null;
    }

}
