/*
 * Forwards service log records to BizLog as service-type entries and skips any record whose key is
 * null or empty; touch does nothing.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.BizLog;
import com.valvalio.common.data.IData;
import com.valvalio.common.logger.AbstractLogger;

import org.apache.log4j.Logger;

public class BizServiceLogger extends AbstractLogger {

    private static final Logger log = Logger.getLogger(BizServiceLogger.class);

    public void log(Object object,String key, long start, long cost, String content) {
        if (null != key && key.length() > 0) {
            if (log.isDebugEnabled())
                log.debug("bizservicelogger :" + object.getClass() + ":" + key);
            BizLog.send(BizLog.LOG_TYPE_SERVICE, key, start, cost, content);
        }
    }

    public static void touch(IData input) {

    }

}
