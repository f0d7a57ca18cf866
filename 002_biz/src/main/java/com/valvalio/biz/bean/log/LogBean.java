/*
 * Serves two log operations. One reads the active log configuration through a DAO bound to "cen1".
 * The other records a front-end error through a DAO bound to "crm_log", after dropping requests
 * with no ERROR_ID and restoring escaped parentheses in the message. Each call creates its own
 * DAO, so the methods share no state.
 */
package com.valvalio.biz.bean.log;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.bean.BaseBean;

/**
 * 类描述: 有关操作日志相关功能实现
 * 
 */
public class LogBean extends BaseBean
{

    /**
     * 查询日志配置信息
     */
    public IDataset queryLogCfg() throws Exception
    {
        LogDAO dao = DAOManager.createDAO(LogDAO.class, "cen1");
        return dao.queryLogCfg();
    }

    /**
     * 类描述: 记录前台异常
     */
    public void logErrorInfo(IData inparam) throws Exception
    {

        String errorId = inparam.getString("ERROR_ID");
        String errorInfo = inparam.getString("ERROR_INFO");
        String staffId = inparam.getString("STAFF_ID");

        // A null or empty ERROR_ID writes nothing, since the DAO needs the id to detect an error
        // that is already logged.
        if (errorId == null || "".equals(errorId))
        {
            return;
        }

        // 还原特殊字符
        if (errorInfo != null && !"".equals(errorInfo))
        {
            // Turns the escaped parentheses "&#40;" and "&#41;" back into "(" and ")"; other
            // entities stay as sent.
            errorInfo = errorInfo.replaceAll("&#40;", "(");
            errorInfo = errorInfo.replaceAll("&#41;", ")");
        }
        // The error row goes to a different DAO binding from the configuration query above.
        LogDAO dao = DAOManager.createDAO(LogDAO.class, "crm_log");
        dao.logErrorInfo(errorId, errorInfo, staffId);
    }
}
