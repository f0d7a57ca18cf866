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
        String page = hreq.getParameter("page");
        String clazz = hreq.getParameter("clazz");
        String service = hreq.getParameter("service");
        boolean excludePage = false;
        boolean excludeClazz = false;
        boolean excludeServcie = false;
        try
        {
            excludePage = BizEnv.getEnvBoolean("xss_exclude_page_" + page,
                    false);
            excludeClazz = BizEnv.getEnvBoolean("xss_exclude_clazz_" + clazz,
                    false);
            excludeServcie = BizEnv.getEnvBoolean("xss_exclude_service_"
                    + service, false);
            if (excludePage || excludeClazz || excludeServcie)
            {
                chain.doFilter(request, response);
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.doFilter(request, response, chain);
    }

}
