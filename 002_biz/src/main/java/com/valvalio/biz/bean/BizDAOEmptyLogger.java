/*
 * A DAO logger that does nothing: log discards every call and getDefaultKey always returns null.
 */
package com.valvalio.biz.bean;

import com.valvalio.common.logger.AbstractLogger;

/**
 * 不记录任何日志的DAO日志实现
 */
public class BizDAOEmptyLogger extends AbstractLogger {

    @Override
    public void log(Object object, String subkey, long start, long cost, String content) {
    }

    @Override
    public String getDefaultKey(Class<?> clazz, int stackLevel, String subkey) {
        return null;
    }

}
