/*
 * Supplies the trace and browser IDs from TraceContext and the two tracing switches read from
 * BizEnv, for use by AbstractTracer subclasses. Both switches default to false. They also fall
 * back to false when reading the environment throws, so tracing stays off instead of failing the
 * caller.
 */
package com.valvalio.biz.trace;

import com.valvalio.biz.BizEnv;
import com.valvalio.common.trace.AbstractTracer;
import com.wade.trace.TraceContext;

import org.apache.log4j.Logger;

public class BizTracer extends AbstractTracer {

    private static final Logger log = Logger.getLogger(BizTracer.class);

    /**
     * Each ID getter reads TraceContext on every call and keeps nothing itself.
     */
    public String getTraceId() {
        return TraceContext.getTraceId();
    }

    public String getCurrentProbeId() {
        return TraceContext.getCurrentProbeId();
    }

    public String getBrowserId() {
        return TraceContext.getBrowserId();
    }

    public boolean isDebugOn() {
        boolean enable = false;
        try {
            enable = BizEnv.getEnvBoolean("trace.debug.enable", false);
        }
        catch (Exception e) {
            enable = false;
            log.error("读取BizEnv异常，不影响系统运行");
        }
        return enable;
    }

    protected boolean isTraceEnable() {
        boolean enable = false;
        try {
            enable = BizEnv.getEnvBoolean("biz.trace.enable", false);
        }
        catch (Exception e) {
            enable = false;
            log.error("读取BizEnv异常，不影响系统运行");
        }
        return enable;
    }
}
