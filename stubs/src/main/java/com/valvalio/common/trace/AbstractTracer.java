// Stand-in for the framework class com.valvalio.common.trace.AbstractTracer (the framework itself is not available).
package com.valvalio.common.trace;

import java.util.concurrent.ConcurrentHashMap;

import com.valvalio.common.data.IData;
import com.wade.trace.TraceContext;

/**
 * Base of the tracers named by {@link Tracer}. Every probe callback is a no-op here except the
 * handler probe, which records into {@link TraceContext} when {@link #isTraceEnable()}; subclasses
 * override the probes they record.
 */
public abstract class AbstractTracer implements ITracer {

    private static final ConcurrentHashMap<Class<?>, ITracer> TRACERS = new ConcurrentHashMap<Class<?>, ITracer>();

    /** The tracer named by the {@link Tracer} annotation of the class (one instance per tracer class), or null. */
    public static ITracer getTracer(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        Tracer annotation = clazz.getAnnotation(Tracer.class);
        if (annotation == null) {
            return null;
        }
        Class<? extends AbstractTracer> tracerClass = annotation.tracer();
        ITracer tracer = TRACERS.get(tracerClass);
        if (tracer == null) {
            try {
                tracer = tracerClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create tracer " + tracerClass.getName() + ": " + e, e);
            }
            ITracer previous = TRACERS.putIfAbsent(tracerClass, tracer);
            if (previous != null) {
                tracer = previous;
            }
        }
        return tracer;
    }

    /** Whether probes are recorded; on by default. */
    protected boolean isTraceEnable() {
        return true;
    }

    public String getTraceId() {
        return TraceContext.getTraceId();
    }

    public String getCurrentProbeId() {
        return TraceContext.getCurrentProbeId();
    }

    public String getBrowserId() {
        return TraceContext.getBrowserId();
    }

    public void startWebProbe(String bizId, String operId, String sessionId, String clientIp, String url, String menuId,
            IData param) {
    }

    public void stopWebProbe(boolean success) {
    }

    public void startHandlerProbe(String handler, IData param) {
        if (isTraceEnable()) {
            TraceContext.startHandlerProbe(handler, param);
        }
    }

    public void stopHandlerProbe(boolean success) {
        if (isTraceEnable()) {
            TraceContext.stopHandlerProbe(success);
        }
    }

    public void startAppProbe(String traceId, String parentTraceId, String bizId, String operId, String mainServiceName,
            String inModeCode, IData param) {
    }

    public void stopAppProbe(boolean success) {
    }

    public void startMainServiceProbe(String traceId, String parentTraceId, String bizId, String operId, String serviceName) {
    }

    public void startSubServiceProbe(String serviceName) {
    }

    public void stopServiceProbe(boolean success) {
    }

    public void startDaoProbe(String dataSource, long connCost, String sqlName, String sql, IData param) {
    }

    public void stopDaoProbe(boolean success) {
    }
}
