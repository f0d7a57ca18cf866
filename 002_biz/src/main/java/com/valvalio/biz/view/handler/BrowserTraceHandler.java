/*
 * Receives a browser trace report from request data and passes its trace ids, status, start and
 * end times and IE version to TraceContext.logBrowserProbe.
 */
package com.valvalio.biz.view.handler;

import com.valvalio.biz.view.BizHttpHandler;
import com.valvalio.common.data.IData;
import com.wade.trace.TraceContext;

public class BrowserTraceHandler extends BizHttpHandler {

    public void trace() throws Exception {
        IData param = getData();

        String traceId = param.getString("traceId");
        String traceBrowserId = param.getString("traceBrowserId");
        String startTime = param.getString("startTime");
        String endTime = param.getString("endTime");
        String status = param.getString("status");
        String isIE = param.getString("isIE");
        String ieVer = param.getString("ieVer");

        if ("true".equals(isIE)) {
        }
        // A report without a traceId cannot be correlated with a trace, so it is dropped without
        // logging anything.
        if (traceId == null || "".equals(traceId)) {
            return;
        }

        TraceContext.logBrowserProbe(traceBrowserId, traceId, status, startTime, endTime, ieVer);
    }

    /**
     * Both trace hooks are empty, so handling this request opens and closes no trace of its own.
     */
    @Override
    public void startTrace() {

    }

    @Override
    public void stopTrace(boolean isSuccess) {

    }
}
