/*
 * Reports the start and end of a web request to TraceContext's probe, only while isTraceEnable()
 * is true. Starting can also write one comma-joined debug line of all its arguments, and any
 * failure while starting is logged at info and swallowed so the request carries on. Stopping has
 * no such guard, so an exception from TraceContext.stopWebProbe reaches the caller.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.trace.BizTracer;
import com.valvalio.common.data.IData;
import com.wade.trace.TraceContext;

import org.apache.log4j.Logger;

public class BizPageTracer extends BizTracer
{
    private static final Logger log = Logger.getLogger(BizPageTracer.class);

    public void startWebProbe(String bizId, String operId, String sessionId,
            String clientIp, String url, String menuId, IData param)
    {

        try
        {
            // All three checks must pass before the debug text is built, so nothing is
            // concatenated when tracing or debug output is off.
            if (this.isDebugOn() && log.isDebugEnabled() && isTraceEnable())
            {
                StringBuilder debug = new StringBuilder();
                debug.append("webtracestart:");
                debug.append(bizId);
                debug.append(",");
                debug.append(operId);
                debug.append(",");
                debug.append(sessionId);
                debug.append(",");
                debug.append(clientIp);
                debug.append(",");
                debug.append(url);
                debug.append(",");
                debug.append(menuId);
                debug.append(",");
                debug.append(param);
                log.debug(debug.toString());
            }
            if (this.isTraceEnable())
            {
                TraceContext.startWebProbe(bizId, operId, sessionId, clientIp,
                        url, menuId, param);
            }
        }
        catch (Exception e)
        {
            log.info("垂直跟踪异常，但不影响业务正常运行", e);
        }
    }

    public void stopWebProbe(boolean success)
    {

        if (this.isTraceEnable())
        {
            TraceContext.stopWebProbe(success);
        }
        if (this.isDebugOn() && log.isDebugEnabled() && isTraceEnable())
        {
            log.debug("webtracestop:" + success);
        }

    }

}
