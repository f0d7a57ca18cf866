/*
 * Logger for BizProcess calls, attached by its @Logger annotation. It sends each entry's key,
 * start time, cost and content to BizLog under type "1004", skipping entries whose key is null or
 * empty.
 */
package com.valvalio.biz.process;

import com.valvalio.biz.BizLog;
import com.valvalio.common.logger.AbstractLogger;

/**
 * BizProcess调用日志类
 * 
 */
public class BizProcessLogger extends AbstractLogger
{
    @Override
    public void log(Object object, String key, long start, long cost, String content)
    {
        if (null == key || key.length() <= 0)
        {
            return;
        }

        BizLog.send("1004", key, start, cost, content);
    }
}
