/*
 * Reads one TL_M_IMPEXP_LOG row by LOG_ID, returning its timestamps as formatted text.
 */
package com.valvalio.biz.bean.impexp;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

/**
 * <p>文件名称: ImpExpDAO.java</p>
 *
 * <p>文件描述: 此类描述的是：导入导出日志记录表(TL_M_IMPEXP_LOG)操作DAO</p>
 */
public class ImpExpDAO extends BizDAO {

    /**
     * 根据日志ID获取日志
     */
    public IData queryImpExpLogById(String logId) throws Exception {
        StringBuilder sql = new StringBuilder();
        // COST_TIME holds the database's current time, not a duration, formatted like CREATE_TIME.
        sql.append("select ROWID, LOG_ID, LOG_PROG, TO_CHAR(CREATE_TIME, 'yyyy-MM-dd HH24:mi:ss') AS CREATE_TIME , CREATE_STAFF_ID, FILE_ID, TASK_ID, DOWNLOAD_URL, ERROR_INFO, ERROR_STACK, LOG_STATUS, TO_CHAR(SYSDATE, 'yyyy-MM-dd HH24:mi:ss') AS COST_TIME");
        sql.append(" from TL_M_IMPEXP_LOG");
        sql.append(" where LOG_ID = ?");

        IDataset ds = queryList(sql.toString(), new String[]{
                logId
        });

        // Yields null when nothing matches; if several rows match, only the first is returned.
        return ((ds == null) || ds.isEmpty()) ? null : ds.getData(0);
    }

}
