/*
 * Sends DAO SQL log entries to BizLog, keyed by the calling code's stack position. Each call first
 * reads "dao.logger" from BizEnv and stops when it is false or cannot be read. It then reads
 * "biz.dao.log.debug" into the logger's debug flag before the key is built.
 */
package com.valvalio.biz.bean;

import com.valvalio.biz.BizEnv;
import com.valvalio.biz.BizLog;
import com.valvalio.common.logger.AbstractLogger;
import com.valvalio.database.dao.impl.BaseDAO;
import com.valvalio.database.dao.impl.BaseEntityDAO;

import org.apache.log4j.Logger;

/**
 * @Description: DAO日志记录工具
 */
public class BizDAOLogger extends AbstractLogger {

    private static final Logger log = Logger.getLogger(BizDAOLogger.class);

    /**
     * Stack level passed to getStackInfo when log builds its key.
     */
    private static final int LOG_SQL_LEVEL = 2;

    @Override
    public void log(Object object, String subkey, long start, long cost, String content) {
        boolean env = false;
        try {
            // The switch is read on every log call rather than cached, so changing it in BizEnv
            // takes effect on the next call.
            env = BizEnv.getEnvBoolean("dao.logger");
        } catch (Exception e) {
            env = false;
            log.warn("从BizEnv读取dao.logger错误，采用默认值：false，该错误不影响系统正常运行。");

        }

        if (!env)// 未开启DAO日志, 直接返回
            return;

        boolean isDebug = false;
        try {
            isDebug = BizEnv.getEnvBoolean("biz.dao.log.debug");
        } catch (Exception e) {
            isDebug = false;
            log.warn("从BizEnv读取biz.dao.log.debug错误，采用默认值：false，该错误不影响系统正常运行。");

        }

        // The debug flag is set before getDefaultKey runs, because that method passes isDebug() on
        // to getStackInfo.
        setDebug(isDebug);
        String key = getDefaultKey(object.getClass(), LOG_SQL_LEVEL, subkey);
        if (log.isDebugEnabled()) {
            log.debug("bizdaologger :" + object.getClass() + ":" + key);
        }

        // key为空时不记录
        if (null != key && key.length() > 0) {
            // Only a non-empty key is sent, as an SQL-type entry carrying the start time, cost and
            // content unchanged.
            BizLog.send(BizLog.LOG_TYPE_SQL, key, start, cost, content);
        }
    }

    @Override
    public String getDefaultKey(Class<?> clazz, int stackLevel, String subkey) {
        String key = null;

        if (clazz.getName().equals(BizDAO.class.getName())) {
            // The class-name list given to getStackInfo depends on the DAO kind, and the logging
            // DAO's own class comes first in each.
            key = getStackInfo(stackLevel, new String[] {BizDAO.class.getName(), BaseDAO.class.getName(), BizEntityDAO.class.getName(), BaseEntityDAO.class.getName()}, isDebug());
        } else if (clazz.getName().equals(BizEntityDAO.class.getName())) {
            key = getStackInfo(stackLevel, new String[] {BizEntityDAO.class.getName(), BaseEntityDAO.class.getName(), BizDAO.class.getName(), BaseDAO.class.getName()}, isDebug());
        } else {
            key = getStackInfo(stackLevel, new String[] {clazz.getName(), BizEntityDAO.class.getName(), BaseEntityDAO.class.getName(), BizDAO.class.getName(), BaseDAO.class.getName()}, isDebug());
        }

        // key为空时返回null
        if (null != key && key.length() > 0) {
            // 普通静态key
            return (key + (null == subkey ? "" : (":" + subkey)));
        }

        // Reached when getStackInfo yields null or an empty string. If a key is found, a non-null
        // subkey is appended after a colon, e.g. key "X" and subkey "q" give "X:q".
        return null;

    }

}
