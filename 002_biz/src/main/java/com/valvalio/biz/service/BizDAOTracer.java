/*
 * Wraps DAO statement execution in trace probes: the start call hands the data source, connection
 * cost, SQL name, text and parameters to TraceContext, and the stop call closes the probe with its
 * outcome. Both calls reach TraceContext only when tracing is enabled. They write a debug line
 * only when debug mode, the log4j debug level and tracing are all on.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.trace.BizTracer;
import com.valvalio.common.data.IData;
import com.wade.trace.TraceContext;

import org.apache.log4j.Logger;

public class BizDAOTracer extends BizTracer {

    private static final Logger log = Logger.getLogger(BizDAOTracer.class);

    public void startDaoProbe(String dataSource,long connCost,String sqlName, String sql, IData param) {
        try {
            // The debug string is built only when it will be written, so no string work happens
            // otherwise.
            if (isDebugOn() && log.isDebugEnabled() && isTraceEnable()) {
                StringBuilder debug = new StringBuilder();
                debug.append("daotracestart:");
                debug.append(sqlName);
                debug.append(",");
                debug.append(sql);
                debug.append(",");
                debug.append(param);
                log.debug(debug.toString());
            }
            if (isTraceEnable()) {
                TraceContext.startDaoProbe(dataSource,connCost,sqlName, sql, param);
            }
        } catch (Exception e) {
            // A tracing failure in the start call is logged at info and swallowed, so the caller's
            // database work goes on.
            log.info("垂直跟踪异常，但不影响业务正常运行", e);

        }
    }

    public void stopDaoProbe(boolean success) {
        if (isTraceEnable()) {
            TraceContext.stopDaoProbe(success);
        }
        if (isDebugOn() && log.isDebugEnabled() && isTraceEnable()) {
            log.debug("daotracestop:" + success);

        }
    }
}
