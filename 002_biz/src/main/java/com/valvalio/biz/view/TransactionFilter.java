/*
 * Wraps each request in the transaction interceptor: invokeBefore gets the request and its visit,
 * the rest of the chain runs, and invoke runs only if the chain finished without an exception.
 * invokeAfter then runs in every case once the interceptor was obtained.
 */
package com.valvalio.biz.view;

import com.valvalio.service.invoker.MethodInterceptFactory;
import com.valvalio.service.invoker.impl.TransactionInvokerIntercept;
import com.valvalio.web.view.VisitManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TransactionFilter implements Filter
{
    private static final transient Logger log = Logger.getLogger(TransactionFilter.class);

    public void init(FilterConfig config) throws ServletException
    {}

    public void doFilter(ServletRequest req, ServletResponse res,FilterChain chain ) throws IOException, ServletException{
        TransactionInvokerIntercept intercept = null;
        try
        {
            intercept = (TransactionInvokerIntercept) MethodInterceptFactory
                    .getMethodIntercept(TransactionInvokerIntercept.class
                            .getName());
            intercept.invokeBefore(new Object[] { req, VisitManager.getVisit((HttpServletRequest)req)});
            chain.doFilter(req, res);
            intercept.invoke(new Object[] { req, res });
        }
        catch (Exception e)
        {
            // Errors are logged and rethrown as IOException or ServletException, with any other
            // exception, runtime ones included, wrapped in a ServletException.
            log.error(e);
            if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            throw e instanceof ServletException ? (ServletException) e : new ServletException(e);
        }
        finally
        {
            // A failing invokeAfter is logged and swallowed so it cannot hide the exception being
            // thrown or fail a completed request.
            try
            {
                if (intercept != null)
                {
                    intercept.invokeAfter(new Object[] { req, res });
                }
            }
            catch (Exception e)
            {
                log.error(e);
            }
        }

    }

    public void destroy()
    {}

}
