/*
 * Forwards handler statistics to BizLog under the HTTP handler log type, writing a debug line for
 * each record first.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizLog;
import com.valvalio.common.logger.AbstractLogger;

import org.apache.log4j.Logger;

public class BizHttpHandlerLogger extends AbstractLogger {

    /**
     * <p>
     * Log instance
     * </p>
     */
    private static final Logger log = Logger
            .getLogger(BizHttpHandlerLogger.class);

    public void log(Object object, String key, long start, long cost,
            String content) {
        // Records with a null or empty key are dropped before any logging or sending.
        if (null == key || key.length() <= 0) {
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("记录Handler统计日志:" + key + ":" + content);
        }

        BizLog.send(BizHttpHandler.LOG_TYPE_HANDLER, key, start, cost, content);
    }

}
