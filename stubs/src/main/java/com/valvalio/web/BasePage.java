// Stand-in for the framework class com.valvalio.web.BasePage (the framework itself is not available).
package com.valvalio.web;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.html.HTMLWriter;
import org.apache.tapestry.listener.IPagePriv;
import org.apache.tapestry.spec.IApplicationSpecification;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.logger.AbstractLogger;
import com.valvalio.common.util.Utility;
import com.valvalio.service.util.DataCompatibility;
import com.valvalio.web.util.BaseUtil;
import com.valvalio.web.view.VisitManager;
import com.wade.web.lang.Lang;

/**
 * Base of the application's Tapestry pages.
 * <p>
 * A request {@code ?service=page/<Name>&listener=<method>} is served like this: when the page is
 * validated (the first page validated in the request), {@link #startTrace()} runs, the
 * {@code @PrivChecker} of the page class checks the request, then the {@link IPagePriv} named in
 * the application specification (extension {@value #PAGE_PRIV_EXTENSION}) checks the listener and
 * the page's {@code public void <method>(IRequestCycle)} is invoked. Then the page renders; an Ajax
 * request (see {@link BaseUtil#isAjaxRequest}) or a listener that called {@link #setAjax(IData)}
 * gets the JSON answer {@code {"context":{"X_RESULTCODE","X_RESULTINFO"},"data":{..}}} instead
 * of the template. A failed check or listener gives result code -1 with the message to Ajax
 * requests and Tapestry's exception page otherwise. When the request ends, {@link #stopTrace()}
 * runs and the class's {@code @Logger} records the call (key {@code page} or
 * {@code page@listener}).
 * <p>
 * Templates put {@code page.bodyBeginHtml} right after {@code <body>} and {@code page.bodyEndHtml}
 * right before {@code </body>} (Insert with raw="true") to emit the queued scripts and resources.
 */
public class BasePage extends org.apache.tapestry.html.BasePage implements PageRenderListener {

    /** Name of the application-specification extension holding the {@link IPagePriv}. */
    public static final String PAGE_PRIV_EXTENSION = "com.valvalio.web.page-priv";

    private static final String REQUEST_PAGE_ATTRIBUTE = "com.valvalio.web.BasePage.REQUEST_PAGE";

    protected final Logger log = Logger.getLogger(getClass());

    private BaseContext context;

    private Map<String, String> resourcesBeforeBodyEnd;

    private Map<String, String> scriptsAfterBodyBegin;

    private Map<String, String> scriptsBeforeBodyEnd;

    private IData ajaxData;

    private boolean ajaxRequest;

    private String resultCode;

    private String resultInfo;

    private boolean renderFailed;

    private boolean started;

    private long startTime;

    private String listenerName;

    private String failure;

    private boolean visitBound;

    /** Resets the per-request state (Tapestry calls it when the page is built and when it is detached). */
    @Override
    protected void initialize() {
        super.initialize();
        context = null;
        resourcesBeforeBodyEnd = new LinkedHashMap<String, String>();
        scriptsAfterBodyBegin = new LinkedHashMap<String, String>();
        scriptsBeforeBodyEnd = new LinkedHashMap<String, String>();
        ajaxData = null;
        ajaxRequest = false;
        resultCode = null;
        resultInfo = null;
        renderFailed = false;
        started = false;
        startTime = 0;
        listenerName = null;
        failure = null;
        visitBound = false;
    }

    // ---------------------------------------------------------------- request

    public BaseContext getContext() {
        if (context == null) {
            context = new BaseContext(getRequest());
        }
        return context;
    }

    public HttpServletRequest getRequest() {
        IRequestCycle cycle = getRequestCycle();
        return cycle == null ? null : cycle.getRequestContext().getRequest();
    }

    public HttpServletResponse getResponse() {
        IRequestCycle cycle = getRequestCycle();
        return cycle == null ? null : cycle.getRequestContext().getResponse();
    }

    /** The current session, or null when there is none. */
    public HttpSession getSession() {
        return getSession(false);
    }

    public HttpSession getSession(boolean create) {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getSession(create);
    }

    public String getClientIP() {
        return BaseUtil.getClientIP(getRequest());
    }

    public String getParameter(String name) {
        return getContext().getParameter(name);
    }

    public String getParameter(String name, String defaultValue) {
        return getContext().getParameter(name, defaultValue);
    }

    /** All request parameters. */
    public IData getData() {
        return getContext().getData();
    }

    /** The parameters named {@code prefix_*}, names kept. */
    public IData getData(String prefix) {
        return getContext().getData(prefix);
    }

    /** The parameters named {@code prefix_*}, with {@code istrim} without the prefix. */
    public IData getData(String prefix, boolean istrim) {
        return getContext().getData(prefix, istrim);
    }

    public Pagination getPagination(String name) {
        return getContext().getPagination(name);
    }

    // ---------------------------------------------------------------- visit

    /** The visit of the current request ({@link VisitManager}). */
    @Override
    public IVisit getVisit() {
        IVisit visit = VisitManager.getVisit();
        if (visit == null) {
            HttpServletRequest request = getRequest();
            if (request != null) {
                visit = VisitManager.getVisit(request);
                visitBound = visit != null;
            }
        }
        return visit;
    }

    /** Makes the visit the current request's visit; {@code VisitManager.createVisit} keeps it in the session. */
    public void setVisit(IVisit visit) {
        if (VisitManager.getVisit() == null) {
            visitBound = true;
        }
        VisitManager.setVisit(visit);
    }

    // ---------------------------------------------------------------- service input

    /** A service input with all request parameters. */
    public IDataInput createDataInput() {
        return createDataInput(getData(), null);
    }

    public IDataInput createDataInput(IData params) {
        return createDataInput(params, null);
    }

    /** Head: the visit's attributes and X_PAGENAME; data: params; pagination of the named bar. */
    public IDataInput createDataInput(IData params, String pagin) {
        IData head = new DataMap();
        IVisit visit = getVisit();
        if (visit != null) {
            head.putAll(visit.getAll());
        }
        head.put("X_PAGENAME", getPageName());
        DataInput input = new DataInput(head, params != null ? params : new DataMap());
        if (pagin != null) {
            input.setPagination(getPagination(pagin));
        }
        return input;
    }

    // ---------------------------------------------------------------- answer

    /** Answers the request with this data as JSON instead of rendering the template. */
    public void setAjax(IData data) {
        this.ajaxData = data;
        this.ajaxRequest = true;
    }

    public boolean isRenderFailed() {
        return renderFailed;
    }

    public void setRenderFailed(boolean renderFailed) {
        this.renderFailed = renderFailed;
    }

    /** Whether the browser may cache the page; pages that may override this. */
    public boolean enableBrowserCache() {
        return false;
    }

    /**
     * Queues a script ({@code script} true) or style sheet file to be emitted before the body end;
     * {@code defer} marks a script deferred. A relative path is taken from the web root.
     */
    public void addResBeforeBodyEnd(String path, boolean script, boolean defer) {
        if (path == null || path.length() == 0) {
            return;
        }
        String url = toUrl(path);
        String html = script ? "<script type=\"text/javascript\" src=\"" + url + "\"" + (defer ? " defer=\"defer\"" : "")
                + "></script>" : "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + url + "\"/>";
        resourcesBeforeBodyEnd.put(path, html);
    }

    /** Queues an inline script (replacing one of the same id) to run right after the body begins. */
    public void addScriptAfterBodyBegin(String id, String script) {
        scriptsAfterBodyBegin.put(id, script);
    }

    /** Queues an inline script (replacing one of the same id) to run before the body ends. */
    public void addScriptBeforeBodyEnd(String id, String script) {
        scriptsBeforeBodyEnd.put(id, script);
    }

    /** HTML of the scripts queued for the body's begin. */
    public String getBodyBeginHtml() {
        return scripts(scriptsAfterBodyBegin);
    }

    /** HTML of the resources and scripts queued for the body's end. */
    public String getBodyEndHtml() {
        StringBuilder html = new StringBuilder();
        for (String resource : resourcesBeforeBodyEnd.values()) {
            html.append(resource).append('\n');
        }
        return html.append(scripts(scriptsBeforeBodyEnd)).toString();
    }

    private static String scripts(Map<String, String> scripts) {
        StringBuilder html = new StringBuilder();
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            html.append("<script type=\"text/javascript\"");
            if (entry.getKey() != null) {
                html.append(" id=\"").append(entry.getKey().replace("\"", "&quot;")).append('"');
            }
            html.append(">\n").append(entry.getValue()).append("\n</script>\n");
        }
        return html.toString();
    }

    private String toUrl(String path) {
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || path.startsWith("//")) {
            return path;
        }
        HttpServletRequest request = getRequest();
        String root = request == null ? "" : request.getContextPath();
        return root + (path.startsWith("/") ? path : "/" + path);
    }

    // ---------------------------------------------------------------- life cycle

    public void pageBeginRender(PageEvent event) {
    }

    public void pageEndRender(PageEvent event) {
    }

    /** Called when the page starts serving a request; pages override it to start a trace. */
    public void startTrace() {
    }

    /** Called when the request ends; pages override it to stop the trace. */
    public void stopTrace() {
    }

    /** Runs the privilege checks and the request's listener (see the class comment). */
    @Override
    protected void firePageValidate() {
        super.firePageValidate();
        HttpServletRequest request = getRequest();
        if (started || request == null || request.getAttribute(REQUEST_PAGE_ATTRIBUTE) != null) {
            return;
        }
        request.setAttribute(REQUEST_PAGE_ATTRIBUTE, getPageName());
        started = true;
        startTime = System.currentTimeMillis();
        ajaxRequest = BaseUtil.isAjaxRequest(request);
        String listener = request.getParameter("listener");
        listenerName = listener == null || listener.trim().length() == 0 ? null : listener.trim();
        try {
            startTrace();
        } catch (RuntimeException e) {
            log.warn("startTrace failed", e);
        }

        @SuppressWarnings("unchecked")
        Map<String, String[]> parameters = request.getParameterMap();
        if (!BaseUtil.checkPriv(getClass(), getPageName(), parameters)) {
            fail(Lang.get("web.priv.denied"), null);
            return;
        }
        if (listenerName == null) {
            return;
        }
        IPagePriv pagePriv = getPagePriv();
        if (pagePriv != null && !pagePriv.check(getPageName(), listenerName)) {
            fail(Lang.get("web.priv.denied"), null);
            return;
        }
        invokeListener(listenerName);
    }

    private IPagePriv getPagePriv() {
        IApplicationSpecification spec = getEngine() == null ? null : getEngine().getSpecification();
        if (spec == null || !spec.checkExtension(PAGE_PRIV_EXTENSION)) {
            return null;
        }
        return (IPagePriv) spec.getExtension(PAGE_PRIV_EXTENSION, IPagePriv.class);
    }

    private void invokeListener(String name) {
        Method method;
        try {
            method = getClass().getMethod(name, IRequestCycle.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || Modifier.isStatic(method.getModifiers())) {
            fail("page " + getPageName() + " has no listener " + name, null);
            return;
        }
        try {
            method.invoke(this, getRequestCycle());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof PageRedirectException || cause instanceof RedirectException) {
                throw (RuntimeException) cause;
            }
            log.error("listener " + getPageName() + "@" + name + " failed", cause);
            fail(Utility.parseExceptionMessage(cause), cause);
        } catch (IllegalAccessException e) {
            fail("listener " + name + " of page " + getPageName() + " is not accessible", e);
        }
    }

    /** Marks the request failed: an Ajax request gets result code -1, others Tapestry's exception page. */
    private void fail(String message, Throwable cause) {
        renderFailed = true;
        failure = message;
        if (ajaxRequest) {
            resultCode = BaseUtil.ERROR_CODE;
            resultInfo = message;
            return;
        }
        throw new ApplicationRuntimeException(message, cause);
    }

    private boolean isAjaxAnswer() {
        return started && (ajaxRequest || ajaxData != null);
    }

    /** JSON writer for Ajax answers, the HTML writer otherwise. */
    @Override
    public IMarkupWriter getResponseWriter(OutputStream out) {
        if (isAjaxAnswer()) {
            String type = BaseUtil.getCallback(getRequest()) != null ? "text/javascript" : "application/json";
            return new HTMLWriter(type, getOutputEncoding(), out);
        }
        return super.getResponseWriter(out);
    }

    @Override
    public void renderPage(IMarkupWriter writer, IRequestCycle cycle) {
        if (isAjaxAnswer() && !cycle.isRewinding()) {
            String json = BaseUtil.toResultJson(resultCode != null ? resultCode : "0",
                    resultInfo != null ? resultInfo : "ok", ajaxData != null ? DataCompatibility.toString(ajaxData) : null);
            String callback = BaseUtil.getCallback(getRequest());
            writer.printRaw(callback != null ? callback + "(" + json + ")" : json);
            return;
        }
        try {
            super.renderPage(writer, cycle);
        } catch (RuntimeException e) {
            renderFailed = true;
            failure = Utility.parseExceptionMessage(e);
            throw e;
        }
    }

    /** Ends the request's trace and log, releases a visit bound here, then resets the page. */
    @Override
    public void detach() {
        try {
            if (started) {
                finishRequest();
            }
        } finally {
            if (visitBound) {
                VisitManager.clear();
            }
            super.detach();
        }
    }

    private void finishRequest() {
        try {
            stopTrace();
        } catch (RuntimeException e) {
            log.warn("stopTrace failed", e);
        }
        try {
            AbstractLogger logger = AbstractLogger.getLogger(getClass());
            if (logger != null) {
                String key = listenerName == null ? getPageName() : getPageName() + "@" + listenerName;
                logger.log(this, key, startTime, System.currentTimeMillis() - startTime, failure);
            }
        } catch (RuntimeException e) {
            log.warn("page logger failed", e);
        }
    }
}
