// Stand-in for the framework class com.valvalio.common.trace.ITracer (the framework itself is not available).
package com.valvalio.common.trace;

import com.valvalio.common.data.IData;

/** Probe callbacks of a tracer: the framework calls start/stop around pages, handlers, services and SQL. */
public interface ITracer {

    String getTraceId();

    String getCurrentProbeId();

    String getBrowserId();

    void startWebProbe(String bizId, String operId, String sessionId, String clientIp, String url, String menuId, IData param);

    void stopWebProbe(boolean success);

    void startHandlerProbe(String handler, IData param);

    void stopHandlerProbe(boolean success);

    void startAppProbe(String traceId, String parentTraceId, String bizId, String operId, String mainServiceName,
            String inModeCode, IData param);

    void stopAppProbe(boolean success);

    void startMainServiceProbe(String traceId, String parentTraceId, String bizId, String operId, String serviceName);

    void startSubServiceProbe(String serviceName);

    void stopServiceProbe(boolean success);

    void startDaoProbe(String dataSource, long connCost, String sqlName, String sql, IData param);

    void stopDaoProbe(boolean success);
}
