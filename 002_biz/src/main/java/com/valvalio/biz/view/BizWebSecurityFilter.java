/*
 * Lets configured requests skip the parent WebSecurityFilter's XSS checks. The request's target
 * name is looked up as a BizEnv boolean; a true value passes the request straight down the chain,
 * and otherwise the parent filter handles it.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.BizEnv;
import com.valvalio.web.servlet.WebSecurityFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class BizWebSecurityFilter extends WebSecurityFilter
{

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest hreq = (HttpServletRequest) request;
        // only the parameter that names the request's target counts: clazz on the handler servlet,
        // service (or page without one) on the others
        boolean handler = "/handler".equals(hreq.getServletPath());
        String clazz = handler ? hreq.getParameter("clazz") : null;
        String service = handler ? null : hreq.getParameter("service");
        String page = handler || service != null ? null : hreq.getParameter("page");
        boolean excludePage = false;
        boolean excludeClazz = false;
        boolean excludeService = false;
        try
        {
            // Absent parameters are concatenated as the text "null", e.g. "xss_exclude_clazz_null"
            // on non-handler requests, so such keys, if set, exempt those requests.
            excludePage = BizEnv.getEnvBoolean("xss_exclude_page_" + page,
                    false);
            excludeClazz = BizEnv.getEnvBoolean("xss_exclude_clazz_" + clazz,
                    false);
            excludeService = BizEnv.getEnvBoolean("xss_exclude_service_"
                    + service, false);
        }
        catch (Exception e)
        {
            // A lookup failure is only printed; flags already read keep their values and the
            // remaining ones stay false.
            e.printStackTrace();
        }
        if (excludePage || excludeClazz || excludeService)
        {
            chain.doFilter(request, response);
            return;
        }
        super.doFilter(request, response, chain);
    }

}
