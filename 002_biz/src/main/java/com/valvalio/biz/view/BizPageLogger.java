/*
 * Forwards page log entries to BizLog as page-type logs, writing a debug line first when debug
 * logging is on.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizLog;
import com.valvalio.common.logger.AbstractLogger;

import org.apache.log4j.Logger;

public class BizPageLogger extends AbstractLogger {
    private static final Logger log = Logger.getLogger(BizPageLogger.class);

    public void log(Object object, String key, long start

    , long cost, String content) {
        // Entries with a null or empty key are dropped before anything is logged.
        if (null == key || key.length() <= 0) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("bizpagelogger : " + object.getClass() + ":" + key);
        }

        BizLog.send(BizLog.LOG_TYPE_PAGE, key, start, cost, content);
    }

}
