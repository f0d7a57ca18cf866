/*
 * Manages rows of the TL_M_IMPEXP_LOG import/export log table and reads TD_M_ASYNCTASK task rows,
 * each call obtaining its own ImpExpDAO on the "common" connection. createImpExpLog fills in the
 * ID, creator and time before inserting, and returns the ID that the lookup and update methods
 * take.
 */
package com.valvalio.biz.bean.impexp;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;

/**
 * <p>文件名称: ImpExpBean.java</p>
 *
 * <p>文件描述: 此类描述的是：导入导出日志记录表(TL_M_IMPEXP_LOG)操作BEAN</p>
 */
public class ImpExpBean extends BizBean {

    /**
     * 创建日志ID
     */
    public String createLogId() throws Exception {
        ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
        return dao.getSequence("SEQ_IMPEXPLOG_ID");
    }

    /**
     * 记录日志
     */
    public String createImpExpLog(IData param) throws Exception {
        // The default argument createLogId() is evaluated before getString runs, so a sequence
        // value is drawn even when param already holds LOG_ID.
        String log_id = param.getString("LOG_ID", this.createLogId());
        // param is modified in place: after this call the caller's map also carries LOG_ID,
        // CREATE_STAFF_ID and CREATE_TIME.
        param.put("LOG_ID", log_id);

        ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
        // getVisit() is dereferenced without a check, so a call without a visit throws here.
        param.put("CREATE_STAFF_ID", this.getVisit().getStaffId());
        param.put("CREATE_TIME", TimeUtil.getSysTime());

        dao.insert("TL_M_IMPEXP_LOG", param);

        return log_id;
    }

    /**
     * 根据主键获取日志
     */
    public IData queryImpExpLogById(String log_id) throws Exception {
        ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
        return dao.queryImpExpLogById(log_id);
    }

    /**
     * 根据主键更新日志记录
     */
    public void updateImpExpLogById(IData param) throws Exception {
        ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
        // The row is matched on LOG_ID, so param has to contain LOG_ID.
        dao.save("TL_M_IMPEXP_LOG", param, new String[]{"LOG_ID"});
    }

    /**
     * 根据主键获取任务信息
     */
    public IData queryTaskById(String taskId) throws Exception {
        ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
        return dao.queryByPK("TD_M_ASYNCTASK", new String[]{"TASK_ID"}, new String[]{taskId});
    }
}
