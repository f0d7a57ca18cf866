/*
 * Sends application, main-service and sub-service trace events to TraceContext; BizService names
 * this class in its tracer annotation. Each start method writes a comma-joined debug line when
 * debug mode, the log4j debug level and tracing are all on, then calls TraceContext only if
 * tracing is enabled. Any exception is logged at info and swallowed, so the business call is not
 * disturbed. The stop methods check in the opposite order, closing the probe before logging, and
 * have no exception guard.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.trace.BizTracer;
import com.valvalio.common.data.IData;
import com.wade.trace.TraceContext;

import org.apache.log4j.Logger;

public class BizServiceTracer extends BizTracer {

    private static final Logger log = Logger.getLogger(BizServiceTracer.class);

    public void startAppProbe(String traceId, String parentTraceId, String bizId, String operId,
            String mainServiceName, String inModeCode, IData param) {
        try {
            // The debug string is built only when it will be written.
            if (isDebugOn() && log.isDebugEnabled() && isTraceEnable()) {
                StringBuilder debug = new StringBuilder();
                debug.append("apptracestart:");
                debug.append(traceId);
                debug.append(",");
                debug.append(parentTraceId);
                debug.append(",");
                debug.append(bizId);
                debug.append(",");
                debug.append(operId);
                debug.append(",");
                debug.append(mainServiceName);
                debug.append(",");
                debug.append(inModeCode);
                debug.append(",");
                debug.append(param);
                log.debug(debug.toString());
            }
            if (isTraceEnable()) {
                // inModeCode appears only in the debug line and is not passed to TraceContext.
                TraceContext.startAppProbe(traceId, parentTraceId, bizId, operId, mainServiceName, param);
            }
        } catch (Exception e) {
            log.info("垂直跟踪异常，但不影响业务正常运行", e);

        }

    }

    public void stopAppProbe(boolean success) {
        if (isTraceEnable()) {
            // Closing the app probe goes through TraceContext.stopWebProbe.
            TraceContext.stopWebProbe(success);
        }
        if (isDebugOn() && log.isDebugEnabled() && isTraceEnable()) {
            log.debug("apptracestop:" + success);

        }
    }

    public void startMainServiceProbe(String traceId,String parentTraceId, String bizId, String operId,
            String serviceName) {
        try {
            if (isDebugOn() && log.isDebugEnabled() && isTraceEnable()) {
                StringBuilder debug = new StringBuilder();
                debug.append("maintracestart:");
                debug.append(traceId);
                debug.append(",");
                debug.append(parentTraceId);
                debug.append(",");
                debug.append(bizId);
                debug.append(",");
                debug.append(operId);
                debug.append(",");
                debug.append(serviceName);
                log.debug(debug.toString());
            }
            if (isTraceEnable()) {
                // Unlike the app probe, the main service probe receives no parameter data.
                TraceContext.startMainServiceProbe(traceId,parentTraceId,bizId, operId, serviceName);
            }
        } catch (Exception e) {
            log.info("垂直跟踪异常，但不影响业务正常运行", e);

        }
    }

    public void startSubServiceProbe(String serviceName) {
        try {
            if (isDebugOn() && log.isDebugEnabled() && isTraceEnable()) {
                StringBuilder debug = new StringBuilder();
                debug.append("subtracestart:");
                debug.append(serviceName);
                log.debug(debug.toString());
            }
            if (isTraceEnable()) {
                // A sub-service probe carries only the service name.
                TraceContext.startSubServiceProbe(serviceName);
            }
        } catch (Exception e) {
            log.info("垂直跟踪异常，但不影响业务正常运行", e);

        }

    }

    /**
     * This single stop method serves both the main and the sub service probes.
     */
    public void stopServiceProbe(boolean success) {
        if (isTraceEnable()) {
            TraceContext.stopServiceProbe(success);
        }
        if (isDebugOn() && log.isDebugEnabled() && isTraceEnable()) {
            log.debug("servicetracestop:" + success);

        }
    }
}
