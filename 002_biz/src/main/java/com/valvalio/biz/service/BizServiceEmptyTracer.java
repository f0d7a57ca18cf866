/*
 * A no-op service tracer. Its app, main-service, sub-service and stop probe methods take the same
 * arguments as BizServiceTracer but record nothing.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.trace.BizTracer;
import com.valvalio.common.data.IData;

public class BizServiceEmptyTracer extends BizTracer {
    public void startAppProbe(String traceId, String parentTraceId, String bizId, String operId,
            String mainServiceName, String inModeCode, IData param) {

    }

    public void stopAppProbe(boolean success) {

    }

    public void startMainServiceProbe(String traceId,String parentTraceId,String bizId, String operId,
            String serviceName) {

    }

    public void startSubServiceProbe(String serviceName) {

    }

    public void stopServiceProbe(boolean success) {

    }

}
