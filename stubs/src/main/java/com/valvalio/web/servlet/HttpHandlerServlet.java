// Stand-in for the framework class com.valvalio.web.servlet.HttpHandlerServlet (the framework itself is not available).
package com.valvalio.web.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.valvalio.common.logger.AbstractLogger;
import com.valvalio.common.util.Utility;
import com.valvalio.web.BaseHttpHandler;
import com.valvalio.web.util.BaseUtil;
import com.valvalio.web.view.VisitManager;
import com.wade.web.lang.Lang;

/**
 * Serves {@code handler?clazz=<class>&method=<method>} (GET or POST): makes a new instance of the
 * named {@link BaseHttpHandler} subclass and calls its public no-argument method (see
 * BaseHttpHandler for the order of calls). Only methods declared below BaseHttpHandler can be
 * called. An unknown class or method answers 404; a refused privilege check 403 with a JSON
 * error; a failed method the JSON error {@code {"context":{"X_RESULTCODE":"-1","X_RESULTINFO":..}}}
 * when nothing has been written yet.
 */
public class HttpHandlerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(HttpHandlerServlet.class);

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        String clazz = request.getParameter("clazz");
        String methodName = request.getParameter("method");
        Class<?> handlerClass = findClass(clazz);
        Method method = handlerClass == null ? null : findMethod(handlerClass, methodName);
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, Lang.get("web.handler.notfound") + ": " + clazz + "."
                    + methodName);
            return;
        }

        boolean bound = VisitManager.getVisit() == null && VisitManager.getVisit(request) != null;
        try {
            @SuppressWarnings("unchecked")
            Map<String, String[]> parameters = request.getParameterMap();
            if (!BaseUtil.checkPriv(handlerClass, handlerClass.getName(), parameters)) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                BaseUtil.writeJson(request, response,
                        BaseUtil.toResultJson(BaseUtil.ERROR_CODE, Lang.get("web.priv.denied"), null));
                return;
            }
            invoke(handlerClass, method, request, response);
        } finally {
            if (bound) {
                VisitManager.clear();
            }
        }
    }

    private void invoke(Class<?> handlerClass, Method method, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        BaseHttpHandler handler;
        try {
            handler = (BaseHttpHandler) handlerClass.newInstance();
        } catch (Exception e) {
            throw new ServletException("cannot create handler " + handlerClass.getName(), e);
        }
        handler.init(request, response);

        long start = System.currentTimeMillis();
        boolean success = false;
        Throwable failure = null;
        handler.startTrace();
        try {
            if (handler.beforeMethodInvoke()) {
                method.invoke(handler);
            }
            success = true;
        } catch (InvocationTargetException e) {
            failure = e.getCause() != null ? e.getCause() : e;
        } catch (Exception e) {
            failure = e;
        } finally {
            try {
                handler.stopTrace(success);
            } catch (RuntimeException e) {
                log.warn("stopTrace failed", e);
            }
            logCall(handler, method, start, failure);
        }

        if (failure != null) {
            log.error("handler " + handlerClass.getName() + "." + method.getName() + " failed", failure);
            if (!response.isCommitted()) {
                response.resetBuffer();
                BaseUtil.writeJson(request, response,
                        BaseUtil.toResultJson(BaseUtil.ERROR_CODE, Utility.parseExceptionMessage(failure), null));
            }
        }
    }

    private static void logCall(BaseHttpHandler handler, Method method, long start, Throwable failure) {
        try {
            AbstractLogger logger = AbstractLogger.getLogger(handler.getClass());
            if (logger != null) {
                logger.log(handler, handler.getClass().getName() + "@" + method.getName(), start,
                        System.currentTimeMillis() - start, failure == null ? null : Utility.parseExceptionMessage(failure));
            }
        } catch (RuntimeException e) {
            log.warn("handler logger failed", e);
        }
    }

    private static Class<?> findClass(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = HttpHandlerServlet.class.getClassLoader();
            }
            Class<?> c = Class.forName(name.trim(), false, loader);
            if (!BaseHttpHandler.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())
                    || !Modifier.isPublic(c.getModifiers())) {
                return null;
            }
            return c;
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            log.warn("cannot load handler " + name, e);
            return null;
        }
    }

    /** A public instance method without parameters, declared below BaseHttpHandler and not one of its own. */
    private static Method findMethod(Class<?> handlerClass, String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            BaseHttpHandler.class.getMethod(name);
            return null;
        } catch (NoSuchMethodException e) {
            // not a method of the base: may be a handler method
        }
        try {
            Method method = handlerClass.getMethod(name);
            if (Modifier.isStatic(method.getModifiers())
                    || !BaseHttpHandler.class.isAssignableFrom(method.getDeclaringClass())) {
                return null;
            }
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
