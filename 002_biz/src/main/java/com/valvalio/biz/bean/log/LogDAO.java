/*
 * Holds the SQL behind the log bean. One method is a read that joins log types to their target
 * servers. The other inserts a front-end error only after a count query finds no row with the same
 * ERROR_ID. Both pass positional parameters to BaseDAO helpers.
 */
package com.valvalio.biz.bean.log;

import com.valvalio.common.data.IDataset;
import com.valvalio.database.dao.impl.BaseDAO;

/**
 * 类描述: 有关操作日志DAO
 * 
 */
public class LogDAO extends BaseDAO
{

    /**
     * 加载日志配置
     */
    public IDataset queryLogCfg() throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.TYPE_ID, A.THRESHOLD, A.SUBSYS_CODE, C.SERV_IP, C.SERV_PORT, C.PROTOCAL");
        sql.append("  FROM WD_LOG_CFG A, WD_LOG_RELAT B, WD_LOG_SRV C");
        sql.append(" WHERE A.TYPE_ID = B.TYPE_ID");
        sql.append("   AND B.SERV_ID = C.SERV_ID");
        // All three tables must be in state "U"; a row in any other state in any of them removes
        // that type-server pair from the result.
        sql.append("   AND A.STATE = ?");
        sql.append("   AND B.STATE = ?");
        sql.append("   AND C.STATE = ?");

        return queryList(sql.toString(), new String[] { "U", "U", "U" });
    }

    /**
     * 保存前台异常信息到数据库
     */
    public void logErrorInfo(String errorId, String errorInfo, String staffId) throws Exception
    {

        String sql_check = "select 1 from TL_M_ERROR_LOG where ERROR_ID = ?";

        int n = getCount(sql_check, new String[] { errorId });

        // An id that is already logged is ignored, so repeat reports of one error keep the first
        // text and staff id.
        if (n > 0)
        {
            return;
        }

        // 插入
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into TL_M_ERROR_LOG(ERROR_ID, ERROR_INFO, LOG_STAFF_ID, LOG_MONTH, LOG_TIME)");
        // LOG_MONTH holds the two-digit month of the database clock, for example "07". LOG_TIME
        // holds the full sysdate, so both come from the database and not the caller.
        sql.append(" values(?, ?, ?, to_char(sysdate,'mm'), sysdate)");

        executeUpdate(sql.toString(), new String[] { errorId, errorInfo, staffId });
    }
}
