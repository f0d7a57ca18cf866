/*
 * Serves the browser side of import and export. getSerializeId obtains a log id from a service.
 * callService registers a log row under that id, adds staff details to the request, dispatches the
 * named async task and stores the returned task log id. getProgressData is polled with the same
 * id: it reads the log row, applies a timeout rule and answers with JSON that also carries the
 * message server address and type chosen for the current visit.
 */
package com.valvalio.biz.impexp;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.BizVisit;
import com.valvalio.biz.message.MessageFactory;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.util.AbstractImpExpAction;
import com.valvalio.common.util.Utility;
import com.valvalio.mq.client.produce.AsyncTaskClusterCast;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.web.view.VisitManager;

import java.util.Map;

import net.sf.json.util.JSONUtils;

import org.apache.log4j.Logger;

/**
 * 导入导出Action 重写类 
 */
public class BizImpExpAction extends AbstractImpExpAction {

    /** 默认日志对象 */
    private static final transient Logger log = Logger.getLogger(BizImpExpAction.class);

    /** 导入导出任务超时时间,单位分钟 */
    private final static int IMPEXP_TIMEOUT = Integer.parseInt(GlobalCfg.getProperty("impexp.timeout.second", "10"));

    @Override
    public BizVisit getVisit()
    {
        // Narrows the inherited visit; a visit of another type fails here with ClassCastException.
        return (BizVisit)super.getVisit();
    }
    
    public String getSerializeId() throws Exception
    {
        DataInput input = new DataInput();
        // The service head receives every attribute of the current visit.
        input.getHead().putAll(VisitManager.getVisit().getAll());

        IDataOutput output = ServiceFactory.call("SYS_ImpExp_CreateId", input);

        // The service's first data element is taken as the new id.
        return (String) output.getData().get(0); // 直接返回第一个对象
    }
    
    /**
     * Accepts the configuration and ignores it.
     */
    public void initConfig(Map<String, Object> config)
    {

    }

    /**
     * Has no effect.
     */
    public void cancelProgress(Map<String, Object> params) throws Exception
    {
    }
    
    /**
     * Returns only the two message-server fields, computed the same way as in the progress packet.
     */
    public String initTimer(Map<String, Object> params) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"messageServer\":\"" + getMessageServerAddr() + "\"");
        sb.append(",");
        sb.append("\"messageServerType\":\"" + getMessageServerType() + "\"");
        sb.append("}");
        return sb.toString();
    }

    /**
     * 调用异步服务任务 同时登记日志
     * <br/>
     *
     * @param param
     *        <br/> api调用参数
     */
    public void callService(Map<String, Object> param)
    {

        BizVisit visit = (BizVisit)VisitManager.getVisit();

        // serviceName is both the async task to run and the TASK_ID stored in the log.
        String taskId = (String) param.get("serviceName");

        // 首先登记一条日志
        DataInput input = new DataInput();
        input.getHead().putAll(visit.getAll());
        input.getData().put("LOG_ID", (String) param.get("fileSerializeId"));
        input.getData().put("FILE_ID", (String) param.get("fileId"));
        // Progress "10" marks a task that is registered but not yet picked up; getProgressData
        // applies its timeout only at this value.
        input.getData().put("LOG_PROG", "10");
        input.getData().put("LOG_STATUS", "ok");
        input.getData().put("ERROR_INFO", "任务已成功登记,系统正努力调取中...");
        input.getData().put("TASK_ID", taskId);

        try {
            // A failure here is logged and passed to Utility.error.
            ServiceFactory.call("SYS_ImpExp_CreateLog", input);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Utility.error(e);
        }

        // 异步调度
        String taskLogId = null;

        // 把登陆员工信息放进来
        String staffId =  visit.getStaffId();
        String eparchyCode = visit.getStaffEparchyCode();
        String departId = visit.getDepartId();
        String cityCode = visit.getCityCode();
        String serialNumber = visit.getSerialNumber();

        // Staff details are copied into the request under both TRADE_ and plain keys before
        // dispatch, so the async task receives them with its parameters.
        param.put("TRADE_STAFF_ID", staffId);
        param.put("TRADE_EPARCHY_CODE", eparchyCode);
        param.put("TRADE_DEPART_ID", departId);
        param.put("TRADE_CITY_CODE", cityCode);
        param.put("TRADE_SERIAL_NUMBER", serialNumber);
        
        param.put("STAFF_ID", staffId);
        param.put("STAFF_JOB_CODE", visit.getStaffJobCode());
        param.put("MAIN_ID", visit.getMainId());
        param.put("MENU_ID", visit.getMenuId());
        if (log.isDebugEnabled())
            log.debug("异步任务输入参数：" + param.toString());

        try {
            // taskLogId stays null if sending throws.
            taskLogId = AsyncTaskClusterCast.getInstance().sendAsyncTask(taskId, param, 600000L);
        } catch (Exception e) {

            log.error(e.getMessage(), e);
            try {
                // Reuses the same input, keeping its head and earlier fields, to mark the log
                // finished with an error; TASK_LOG_ID is still null at this point.
                input.getData().put("LOG_PROG", "100");
                input.getData().put("LOG_STATUS", "error");
                input.getData().put("ERROR_INFO", "异步任务[" + taskId + "]调度失败,请联系系统管理员");
                input.getData().put("LOG_ID", (String) param.get("fileSerializeId"));
                input.getData().put("TASK_LOG_ID", taskLogId);

                ServiceFactory.call("SYS_ImpExp_UpdateLog", input);

            } catch (Exception e2) {
                log.error(e2.getMessage(), e2);
                Utility.error(e);
            }
        }
        if (log.isDebugEnabled())
            log.debug("发送导入导出异步消息[" + taskId + "][" + taskLogId + "][" + param + "]");

        // 更新日志: only the task log id; progress, status and hint are the task's own by now
        input.getData().clear();
        // clear empties only the data part and the head keeps the visit. This step also runs after
        // a failed dispatch, when TASK_LOG_ID is null.
        input.getData().put("LOG_ID", (String) param.get("fileSerializeId"));
        input.getData().put("TASK_LOG_ID", taskLogId);

        try {
            ServiceFactory.call("SYS_ImpExp_UpdateLog", input);
        } catch (Exception e) {

            log.error(e.getMessage(), e);
            Utility.error(e);
        }
    }
    
    /**
     * 进度查询调用 
     * @param serializeId
     * @return
     * @throws Exception
     *             <br/>
     */
    public String getProgressData(String serializeId) throws Exception
    {
        IDataOutput output;

        DataInput input = new DataInput();
        // The lookup runs under the current visit's head.
        input.getHead().putAll(VisitManager.getVisit().getAll());
        input.getData().put("LOG_ID", serializeId);
        output = ServiceFactory.call("SYS_ImpExp_QueryLog", input);

        // Only the first returned row is used.
        IData task = output.getData().getData(0);

        String createTime = task.getString("CREATE_TIME");
        String costTime = task.getString("COST_TIME");
        String progress = task.getString("LOG_PROG");
        String status = task.getString("LOG_STATUS");
        String hint = task.getString("ERROR_INFO", "");
        String url = task.getString("DOWNLOAD_URL");
        String taskId = task.getString("TASK_ID");
        
        // A null, blank or literal "null" URL is reported as an empty string.
        if (null == url || url.trim().length() == 0 || "null".equals(url)) {
            url = "";
        }

        // 查看时间有没有超时
        
        long start = TimeUtil.encodeTimestamp("yyyy-MM-dd HH:mm:ss", createTime).getTime();
        // IMPEXP_TIMEOUT is multiplied by 60 000, so it counts minutes. With the default of 10, a
        // task still at progress "10" whose COST_TIME is 11 minutes after CREATE_TIME is reported
        // as 100 with an error. The log row itself is left unchanged.
        long end = TimeUtil.encodeTimestamp("yyyy-MM-dd HH:mm:ss", costTime).getTime();
        if (end - start > IMPEXP_TIMEOUT * 60 * 1000 && "10".equals(progress)) {
            progress = "100";
            status = "error";
            hint = "异步任务[" + taskId + "]调度超时，流水号[" + serializeId + "]";

            return buildProgressData(serializeId, progress, status, hint, url);
        }

        return buildProgressData(serializeId, progress, status, hint, url);
    }
    
    /**
     * 进度数据包
     * 
     * @param logId
     * @param progress
     * @param status
     * @param hint
     * @param url
     * @return
     */
    private String buildProgressData(String logId, String progress, String status, String hint, String url)
    {
        // hint and url are free text, so they are escaped as JSON strings.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"progress\":\"" + progress + "\"");
        sb.append(",");
        sb.append("\"status\":\"" + status + "\"");
        sb.append(",");
        sb.append("\"fileSerializeId\":\"" + logId + "\"");
        sb.append(",");
        sb.append("\"hint\":" + JSONUtils.quote(hint));
        sb.append(",");
        sb.append("\"downloadUrl\":" + JSONUtils.quote(url));
        sb.append(",");
        // needTime is always sent empty.
        sb.append("\"needTime\":\"\"");
        sb.append(",");
        // Each poll also resends the message server details, using the same lookups as initTimer.
        sb.append("\"messageServer\":\"" + getMessageServerAddr() + "\"");
        sb.append(",");
        sb.append("\"messageServerType\":\"" + getMessageServerType() + "\"");
        sb.append("}");

        return sb.toString();
    }
    
    private String getMessageServerAddr()
    {
        String addr = null;

        // 前提是Visit中一定有员工编号，操作类型， 登录类型属性
        // 营业前台根据地州
        BizVisit visit = this.getVisit();
        // A visit with in-mode "M" and login type INTERNET uses the INTERNET key. Any other visit
        // uses its eparchy code, so code "X1" reads MSG_SERVER_ADDR_X1. Lookup errors are only
        // logged.
        if (null != visit) {
            if ("M".equals(visit.getInModeCode()) && "INTERNET".equals(visit.getLoginType())) {
                try {
                    addr = BizEnv.getEnvString("MSG_SERVER_ADDR_INTERNET");
                } catch (Exception e) {
                    log.error(e);
                }

            } else {
                String eparchyCode = visit.getStaffEparchyCode();
                if (null != eparchyCode && !"".equals(eparchyCode.trim())) {
                    try {
                        addr = BizEnv.getEnvString("MSG_SERVER_ADDR_" + eparchyCode);
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }
        }

        // A missing or blank address, including when there is no visit, falls back to the message
        // factory default.
        if (null == addr || "".equals(addr.trim())) {
            addr = MessageFactory.getDefaultAccess();
        }

        return addr;
    }
    
    private String getMessageServerType()
    {
        String type = null;

        // 前提是Visit中一定有员工编号，操作类型， 登录类型属性
        BizVisit visit = this.getVisit();
        if (null != visit) {
            // Chooses the key the same way as getMessageServerAddr, but with the MSG_SERVER_TYPE_
            // prefix.
            if ("M".equals(visit.getInModeCode()) && "INTERNET".equals(visit.getLoginType())) {
                try {
                    type = BizEnv.getEnvString("MSG_SERVER_TYPE_INTERNET");
                } catch (Exception e) {
                    log.error(e);
                }

            } else {
                String eparchyCode = visit.getStaffEparchyCode();
                if (null != eparchyCode && !"".equals(eparchyCode.trim())) {
                    try {
                        type = BizEnv.getEnvString("MSG_SERVER_TYPE_" + eparchyCode);
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            }
        }

        // A missing or blank type falls back to the message factory default type.
        if (null == type || "".equals(type.trim())) {
            type = MessageFactory.getDefaultType();
        }

        return type;
    }

}
