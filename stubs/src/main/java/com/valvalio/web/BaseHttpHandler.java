// Stand-in for the framework class com.valvalio.web.BaseHttpHandler (the framework itself is not available).
package com.valvalio.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IVisit;
import com.valvalio.web.view.VisitManager;

/**
 * Base of HTTP handlers, called as {@code handler?clazz=<class>&method=<method>}: the handler
 * servlet makes a new instance per request, binds the request, checks the class's
 * {@code @PrivChecker}, calls {@link #startTrace()}, then {@link #beforeMethodInvoke()} and, when
 * that returns true, the public no-argument method; then {@link #stopTrace(boolean)} and the
 * class's {@code @Logger}. The method writes its answer to {@link #getResponse()} itself.
 */
public class BaseHttpHandler {

    private HttpServletRequest request;

    private HttpServletResponse response;

    private BaseContext context;

    /** Binds the request being served (called by the handler servlet). */
    public void init(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        this.context = new BaseContext(request);
    }

    public BaseContext getContext() {
        return context;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /** The visit of the current request. */
    public IVisit getVisit() {
        return VisitManager.getVisit();
    }

    /** All request parameters. */
    public IData getData() {
        return context.getData();
    }

    /** Whether the browser may cache the answer. */
    public boolean enableBrowserCache() {
        return false;
    }

    /** Prepares the call; the method runs only when this returns true. */
    public boolean beforeMethodInvoke() throws Exception {
        return true;
    }

    /** Called before the method; handlers override it to start a trace. */
    public void startTrace() {
    }

    /** Called after the method; handlers override it to stop the trace. */
    public void stopTrace(boolean success) {
    }
}
