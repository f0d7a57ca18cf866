/*
 * Extends the session-verifying filter with a warm-up gate, a per-request logging context, a
 * login-IP check, menu-based business ids and error replies. doFilter refuses requests while data
 * preload is on and the server is not yet marked prepared, then hands over to the parent and
 * afterwards clears the log4j MDC keys that loadVisit sets. doVerifyFilter rejects a valid visit
 * whose login IP differs from the client IP unless the class or page is exempt. Failures end in
 * doError, which sends JSON(P) for Tapestry Ajax calls and redirects otherwise.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizVisit;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.data.impl.DataBus;
import com.valvalio.common.data.impl.DataContext;
import com.valvalio.sna.SessionFactory;
import com.valvalio.sna.config.SNACfg;
import com.valvalio.web.servlet.SessionVerifyFilter;
import com.valvalio.web.util.BaseUtil;
import com.valvalio.web.view.VisitManager;
import com.wade.web.lang.Lang;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.log4j.MDC;

public class BizSessionFilter extends SessionVerifyFilter
{
    public static boolean WEB_SERVER_PREPARED = false;
    private static String MDC_KEY = "STAFF_ID";
    private static String MDC_SESSION_KEY = "SESSION_ID";
    /**
     * Starts true and is replaced in init from the login.disable setting; only the exact text
     * "true" keeps it on.
     */
    private static boolean LOGIN_DISABLE = true;
    private static String SESSION_TIMEOUT_CODE = "web.servlet.session.timeout";
    /**
     * Accepts dotted JavaScript identifiers: "app.cb_1" and "$x" match, while "a.b()" or "1cb" do
     * not, so only such names are echoed into a JSONP reply or redirect.
     */
    private static final Pattern CALLBACK_PATTERN = Pattern
            .compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

    private static boolean isCallbackName(String callback)
    {
        return CALLBACK_PATTERN.matcher(callback).matches();
    }

    public void init(FilterConfig config) throws ServletException
    {
        super.init(config);
        LOGIN_DISABLE = "true".equals(GlobalCfg.getProperty("login.disable",
                "true"));

    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest hreq = (HttpServletRequest) request;
        HttpServletResponse hres = (HttpServletResponse) response;

        // Both conditions are read per request, so the gate lifts as soon as WEB_SERVER_PREPARED
        // turns true; nothing further down the chain runs for a refused request.
        if (!WEB_SERVER_PREPARED && SystemCfg.isDataPreloadOn)
        {
            hres.setContentType("text/plain");
            hres.setCharacterEncoding(GlobalCfg.getCharset());
            hres.setHeader("Connection", "close");

            String info = "web not prepared, please warm first";
            hres.setContentLength(info.getBytes().length);
            hres.getOutputStream().print(info);

            return;
        }
        loginDisableCheck(hreq, hres);
        try
        {
            super.doFilter(request, response, chain);
        }
        finally
        {
            // The MDC is per thread; removing the keys here stops a pooled thread from logging a
            // previous request's staff or session id.
            MDC.remove(MDC_KEY);
            MDC.remove(MDC_SESSION_KEY);
        }
    }

    public void doVerifyFilter(ServletRequest request,
            ServletResponse response, FilterChain chain) throws IOException,
            ServletException
    {
        HttpServletRequest hreq = (HttpServletRequest) request;
        HttpServletResponse hres = (HttpServletResponse) response;
        BizVisit bvisit = this.getVisit();
        //检查一下用户登录IP是否等于现在访问的IP
        boolean legalIp = true;
        // Only a validated visit with a recorded login IP is checked; a missing visit or blank IP
        // leaves legalIp true and the parent filter decides.
        if(bvisit!=null && bvisit.isValidate())
        {
            String loginIP = bvisit.getLoginIP();
            if(loginIP != null && !"".equals(loginIP))
            {
                if(!loginIP.equals(BaseUtil.getClientIP(hreq)))
                {
                    String clazzName = this.getClazzName(hreq);
                    String pageName = this.getPageName(hreq);
                    // An IP mismatch is tolerated when the requested class or page is on the
                    // exception list; both of those branches leave legalIp true.
                    if(clazzName!=null && this.isExceptionClazz(clazzName))
                    {
                        
                    }
                    else if(pageName!=null && this.isExceptionPage(pageName))
                    {
                        
                    }
                    else
                    {
                        legalIp = false;
                    }
                }
            }
        }
        if(legalIp)
        {
            super.doVerifyFilter(request, response, chain);
        }
        else
        {
            this.doError(hreq, hres, chain, "非法访问");
        }
    }

    public void loadVisit(HttpServletRequest request)
    {
        IVisit visit = VisitManager.getVisit(request);
        BizVisit bvisit;
        // When the request has no visit, a fresh BizVisit is created and registered with
        // VisitManager; any other IVisit type would fail the cast below.
        if (visit == null)
        {
            bvisit = new BizVisit();
            bvisit.clearDirty();
            VisitManager.setVisit(bvisit);
        }
        else
        {
            bvisit = (BizVisit) visit;
        }

        bvisit.setSubSysCode(VisitManager.getSubSysCode());

        String staffId = bvisit.getStaffId();
        if ((staffId != null) && !"".equals(staffId))
        {
            // Online activity is refreshed only when a staff id is known and the request carries
            // the SNA request tag.
            Object op = request.getAttribute(SNACfg.REQUEST_TAG_NAME);
            if (SNACfg.REQUEST_TAG_VALUE.equals(op))
            {
                SessionFactory.getInstance().activeOnLine(staffId);
            }
        }

        HttpSession session = request.getSession();
        MDC.put(MDC_KEY, null == staffId ? "" : staffId);
        if (session != null)
        {
            MDC.put(MDC_SESSION_KEY, session.getId());
            setBizId(request, bvisit, session, staffId);
        }
    }

    /**
     * Derives a business id from the Referer and menu parameters; each early return, including an
     * unparseable Referer, leaves the visit's current id untouched.
     */
    private void setBizId(HttpServletRequest request, BizVisit bvisit,
            HttpSession session, String staffId)
    {
        String referer = request.getHeader("Referer");
        if (null == referer || referer.length() == 0)
        {
            return;
        }
        URL url = null;
        try
        {
            url = new URL(referer);
        }
        catch (MalformedURLException e)
        {
        }
        if (null == url)
        {
            return;
        }
        String path = url.getPath();
        if (null == path || path.length() == 0)
        {
            return;
        }

        // Continues only for a single-segment path or one starting with /touchframe/: "/portal"
        // and "/touchframe/main" pass, while "/app/page" returns because its last slash is at
        // index 4.
        if (path.lastIndexOf("/") != 0 && path.lastIndexOf("/touchframe/") != 0)
        {
            return;
        }

        // A MENU_ID parameter opens a new business id, a dashless upper-cased UUID of 32 hex
        // characters, kept in the session under "MENU-" plus the menu id and on the visit.
        String menuId = request.getParameter("MENU_ID");
        if (null != menuId && menuId.length() > 0)
        {
            String bizId = UUID.randomUUID().toString().replaceAll("-", "")
                    .toUpperCase();
            session.setAttribute("MENU-" + menuId, bizId);
            bvisit.setXBizId(bizId);
            return;
        }

        // Otherwise the m parameter reuses the id saved for that menu; with no m the lookup key is
        // "MENU-null".
        menuId = request.getParameter("m");
        String bizId = (String) session.getAttribute("MENU-" + menuId);
        if (null != bizId && bizId.length() > 0)
        {
            bvisit.setXBizId(bizId);
        }
    }

    public BizVisit getVisit()
    {
        IVisit visit = super.getVisit();
        if (visit != null)
        {
            return (BizVisit) visit;
        }

        return null;
    }

    /**
     * Records in a JVM-wide system property keyed by context path that an SNA-tagged request
     * arrived while login.disable is on; once that property is "true", later calls return at once.
     */
    public void loginDisableCheck(HttpServletRequest request,
            HttpServletResponse response)
    {

        if (!LOGIN_DISABLE)
        {
            return;
        }

        String contextPath = request.getContextPath();
        if ("true".equals(System.getProperty("login.disable.inited-"
                + contextPath)))
        {
            return;
        }

        Object op = request.getAttribute(SNACfg.REQUEST_TAG_NAME);
        if (SNACfg.REQUEST_TAG_VALUE.equals(op))
        {
            System.setProperty("login.disable.inited-" + contextPath, "true");
        }
    }

    /**
     * Ignores its arguments: a session is legal exactly when the current visit exists and reports
     * itself validated.
     */
    public boolean isLegalSession(HttpServletRequest request,
            HttpServletResponse response, String reqTag)
    {
        BizVisit visit = this.getVisit();
        return ((visit != null) && visit.isValidate());
    }

    public void doError(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {

        this.doError(request, response, chain, SESSION_TIMEOUT_CODE);
    }

    public void doError(HttpServletRequest request,
            HttpServletResponse response, FilterChain chain, String errorCode)
            throws IOException, ServletException
    {
        StringBuilder params = new StringBuilder();
        // A callback failing CALLBACK_PATTERN is dropped rather than rejected, so the reply falls
        // back to plain JSON or a redirect without it.
        String callback = request.getParameter("callback");
        if (callback != null && !isCallbackName(callback))
        {
            callback = null;
        }
        if (callback != null && !"".equals(callback))
        {
            params.append("&callback="
                    + URLEncoder.encode(callback, GlobalCfg.getCharset()));
        }
        if (isTapestryServlet)
        {
            if (isTapestryAjax)
            {
                // The Ajax reply is a DataBus with result code -1 and the localized text for
                // errorCode, falling back to the undefined-10000 text, wrapped as callback(...)
                // when a callback survived.
                DataBus bus = new DataBus(new DataContext(), (JSONObject) null);
                bus.getContext().setResultCode("-1");
                bus.getContext().setResultInfo(
                        Lang.get(errorCode, Lang.get("undefined-10000")));
                String content = bus.toString();
                if (callback != null && !"".equals(callback))
                {
                    content = callback + "(" + content + ")";
                }

                this.writeAjaxData(request, response, content);
            }
            else
            {
                // This redirect sends the login page as backPage and, unlike the other two
                // redirects, leaves out the callback parameter.
                String locationString = new StringBuilder()
                        .append("?service=page/")
                        .append(this.getErrorPage()).append("&message=@")
                        .append(errorCode).append("&backPage=")
                        .append("?service=page/").append(getLoginPage())
                        .toString();
                response.sendRedirect(locationString);
            }
        }
        else if (isHandlerServlet)
        {
            // Gives, for example, handler?clazz=X&method=Exception&message=@code&callback=cb.
            response.sendRedirect(new StringBuilder().append("handler?clazz=")
                    .append(this.getExceptionClazz())
                    .append("&method=Exception").append("&message=@")
                    .append(errorCode).append(params.toString()).toString());

        }
        else
        {

            String locationString = new StringBuilder().append("?service=page/")
                    .append(this.getErrorPage()).append("&message=@")
                    .append(errorCode).append(params.toString()).toString();
            response.sendRedirect(locationString);
        }
    }
}
