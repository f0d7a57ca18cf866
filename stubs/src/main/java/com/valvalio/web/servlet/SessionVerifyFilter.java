// Stand-in for the framework class com.valvalio.web.servlet.SessionVerifyFilter (the framework itself is not available).
package com.valvalio.web.servlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.Visit;
import com.valvalio.sna.config.SNACfg;
import com.valvalio.web.util.BaseUtil;
import com.valvalio.web.view.VisitManager;

/**
 * Session filter: per request it tags the request for the online registry (while SNA is enabled),
 * lets the subclass load the visit ({@link #loadVisit}), and passes the request on through
 * {@link #doVerifyFilter} when it is exempt (login/error page, exception handler, configured pages,
 * handler classes and Tapestry services) or {@link #isLegalSession} says so; otherwise
 * {@link #doError} answers it. After the request the visit is stored again in its session and
 * released from the thread.
 * <p>
 * Init parameters: {@code errorPage} (default "Error"), {@code loginPage} (default "Login"),
 * {@code exceptionClazz} (default {@link ExceptionHandler}), {@code exceptionPages},
 * {@code exceptionClazzes}, {@code exceptionServices} (comma lists; services default "asset"),
 * {@code tapestryPath} (servlet path of the Tapestry servlet, default "/app") and
 * {@code handlerPath} (of the handler servlet, default "/handler").
 */
public class SessionVerifyFilter implements Filter {

    /** The request is served by the Tapestry servlet (set before {@link #doError} is called). */
    protected boolean isTapestryServlet;

    /** The request is an Ajax call of a Tapestry page. */
    protected boolean isTapestryAjax;

    /** The request is served by the handler servlet. */
    protected boolean isHandlerServlet;

    private String errorPage = "Error";

    private String loginPage = "Login";

    private String exceptionClazz = ExceptionHandler.class.getName();

    private Set<String> exceptionPages = Collections.emptySet();

    private Set<String> exceptionClazzes = Collections.emptySet();

    private Set<String> exceptionServices = Collections.singleton("asset");

    private String tapestryPath = "/app";

    private String handlerPath = "/handler";

    public void init(FilterConfig config) throws ServletException {
        errorPage = param(config, "errorPage", errorPage);
        loginPage = param(config, "loginPage", loginPage);
        exceptionClazz = param(config, "exceptionClazz", exceptionClazz);
        exceptionPages = list(param(config, "exceptionPages", ""));
        exceptionClazzes = list(param(config, "exceptionClazzes", ""));
        exceptionServices = list(param(config, "exceptionServices", "asset"));
        tapestryPath = param(config, "tapestryPath", tapestryPath);
        handlerPath = param(config, "handlerPath", handlerPath);
    }

    private static String param(FilterConfig config, String name, String defaultValue) {
        String value = config == null ? null : config.getInitParameter(name);
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }

    private static Set<String> list(String text) {
        Set<String> set = new HashSet<String>();
        for (String item : Arrays.asList(text.split(","))) {
            if (item.trim().length() > 0) {
                set.add(item.trim());
            }
        }
        return set;
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest hreq = (HttpServletRequest) request;
        HttpServletResponse hres = new RedirectResponse(hreq, (HttpServletResponse) response);
        response = hres;
        try {
            if (SNACfg.isEnabled()) {
                hreq.setAttribute(SNACfg.REQUEST_TAG_NAME, SNACfg.REQUEST_TAG_VALUE);
            }
            loadVisit(hreq);

            boolean tapestry = tapestryPath.equals(hreq.getServletPath());
            boolean ajax = tapestry && BaseUtil.isAjaxRequest(hreq);
            boolean handler = handlerPath.equals(hreq.getServletPath());
            isTapestryServlet = tapestry;
            isTapestryAjax = ajax;
            isHandlerServlet = handler;

            Object tag = hreq.getAttribute(SNACfg.REQUEST_TAG_NAME);
            if (isExempt(hreq, tapestry, handler) || isLegalSession(hreq, hres, tag == null ? null : tag.toString())) {
                doVerifyFilter(request, response, chain);
            } else {
                // the request kind fields are shared by all requests: hold them while the error is answered
                synchronized (this) {
                    isTapestryServlet = tapestry;
                    isTapestryAjax = ajax;
                    isHandlerServlet = handler;
                    doError(hreq, hres, chain);
                }
            }
        } finally {
            VisitManager.clear();
        }
    }

    private boolean isExempt(HttpServletRequest request, boolean tapestry, boolean handler) {
        if (handler) {
            String clazz = getClazzName(request);
            return clazz != null && isExceptionClazz(clazz);
        }
        if (tapestry) {
            String service = request.getParameter("service");
            if (service != null) {
                int slash = service.indexOf('/');
                if (exceptionServices.contains(slash < 0 ? service : service.substring(0, slash))) {
                    return true;
                }
            }
            String page = getPageName(request);
            return page != null && isExceptionPage(page);
        }
        return false;
    }

    /** Passes the request on, then stores a changed visit again in its session. */
    public void doVerifyFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
        IVisit visit = VisitManager.getVisit();
        if (visit instanceof Visit && ((Visit) visit).isDirty()) {
            VisitManager.storeVisit((HttpServletRequest) request);
            ((Visit) visit).clearDirty();
        }
    }

    /** Loads the request's visit into {@link VisitManager}; subclasses make one when there is none. */
    public void loadVisit(HttpServletRequest request) {
        VisitManager.getVisit(request);
    }

    /** Whether the request belongs to a valid session; {@code reqTag} is the request's SNA tag or null. */
    public boolean isLegalSession(HttpServletRequest request, HttpServletResponse response, String reqTag) {
        IVisit visit = getVisit();
        return visit instanceof Visit && ((Visit) visit).isValidate();
    }

    /** Answers a request without a valid session: 401 for handler and Ajax calls, else a redirect to the login page. */
    public void doError(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (isHandlerServlet || isTapestryAjax) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            response.sendRedirect(request.getContextPath() + tapestryPath + "?service=page/" + getLoginPage());
        }
    }

    /** The visit of the current request. */
    public IVisit getVisit() {
        return VisitManager.getVisit();
    }

    /** The handler class of a handler call ({@code clazz} parameter), or null. */
    public String getClazzName(HttpServletRequest request) {
        String clazz = request.getParameter("clazz");
        return clazz == null || clazz.trim().length() == 0 ? null : clazz.trim();
    }

    /**
     * The page of the request: for {@code service=page/X} or {@code external/X} X, for a Tapestry
     * request without service "Home", else the {@code p} or {@code page} parameter; null when none.
     */
    public String getPageName(HttpServletRequest request) {
        String service = request.getParameter("service");
        if (service != null) {
            if (service.startsWith("page/") || service.startsWith("external/")) {
                return service.substring(service.indexOf('/') + 1);
            }
        } else if (tapestryPath.equals(request.getServletPath())) {
            return "Home";
        }
        String page = request.getParameter("p");
        if (page == null || page.length() == 0) {
            page = request.getParameter("page");
        }
        return page == null || page.length() == 0 ? null : page;
    }

    /** Whether the handler class needs no valid session (the exception handler and the configured classes). */
    public boolean isExceptionClazz(String clazz) {
        return clazz.equals(exceptionClazz) || exceptionClazzes.contains(clazz);
    }

    /** Whether the page needs no valid session (login and error page and the configured pages). */
    public boolean isExceptionPage(String page) {
        return page.equals(loginPage) || page.equals(errorPage) || exceptionPages.contains(page);
    }

    public String getErrorPage() {
        return errorPage;
    }

    public String getLoginPage() {
        return loginPage;
    }

    public String getExceptionClazz() {
        return exceptionClazz;
    }

    /**
     * Resolves a redirect to a query-only address ({@code "?service=page/X"}) against the request's
     * path as RFC 3986 does (Jetty 9 would take it relative to the parent folder).
     */
    private static final class RedirectResponse extends HttpServletResponseWrapper {

        private final HttpServletRequest request;

        RedirectResponse(HttpServletRequest request, HttpServletResponse response) {
            super(response);
            this.request = request;
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            super.sendRedirect(location != null && location.startsWith("?") ? request.getRequestURI() + location
                    : location);
        }
    }

    /** Writes an Ajax answer (JSON, or JavaScript when a callback is asked for). */
    public void writeAjaxData(HttpServletRequest request, HttpServletResponse response, String content)
            throws IOException {
        String type = BaseUtil.getCallback(request) != null ? "text/javascript" : "application/json";
        BaseUtil.writeText(response, type, content);
    }
}
