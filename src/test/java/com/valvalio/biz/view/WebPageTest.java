/*
 * Checks, against an application started once for the class, four things. TD_S_PAGE_RIGHT guards a
 * page listener, TD_S_AJAX_RIGHT guards a handler method, a page below the web root is found by
 * dotted or plain name, and the trace handler logs a browser's report. Each test that changes a
 * rights table or a TD_S_BIZENV flag refreshes the matching cache and undoes the change in a
 * finally block, since the application and the other tests share the database and caches. The
 * tests rely on TEST0001 holding BULLETIN_EDIT and TEST0002 not holding it.
 */
package com.valvalio.biz.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.ServiceCalls;
import com.valvalio.biz.cache.BizEnvCache;
import com.valvalio.biz.cache.safe.AjaxPrivCache;
import com.valvalio.biz.cache.safe.PagePrivCache;
import com.valvalio.cache.localcache.CacheFactory;

/**
 * W2: page privileges, a page found in a subfolder, script error reports and browser trace
 * reports through the handler servlet.
 */
public class WebPageTest {

    /**
     * The handler servlet URL that names BrowserTraceHandler and its trace method.
     */
    private static final String TRACE = "handler?clazz=com.valvalio.biz.view.handler.BrowserTraceHandler&method=trace";

    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = WebApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     * Reloads the read-only cache of the given class after a table it reads was changed.
     */
    private static void refresh(Class<?> cache) throws Exception {
        CacheFactory.getReadOnlyCache(cache).refresh();
    }

    /**
     * A new browser whose login was checked to succeed, so its session is logged in.
     */
    private static WebApp.Browser loggedIn(String staffId, String password) throws Exception {
        WebApp.Browser browser = app.browser();
        assertEquals("0", browser.login(staffId, password).getString("X_RESULTCODE"));
        return browser;
    }

    /**
     * Posts a script error report as an Ajax request to Home's reportError listener.
     */
    private static WebApp.Answer reportError(WebApp.Browser browser, String errorId, String info) throws Exception {
        return browser.post("app?service=page/Home&listener=reportError", "ajax", "true", "ERROR_ID", errorId,
                "ERROR_INFO", info);
    }

    @Test
    public void listenerNeedsItsRightAndScriptErrorsAreLogged() throws Exception {
        // the listener that browsertrace.js reports script errors to, guarded here by BULLETIN_EDIT
        ServiceCalls.update("INSERT INTO TD_S_PAGE_RIGHT (PAGE_NAME, LISTEN_NAME, RIGHT_CODE, PAGE_STATUS)"
                + " VALUES ('Home', 'reportError', 'BULLETIN_EDIT', '1')");
        refresh(PagePrivCache.class);
        try {
            WebApp.Browser second = loggedIn("TEST0002", "test0002");
            JSONObject refused = reportError(second, "W2-E2", "e").context();
            assertEquals("-1", refused.getString("X_RESULTCODE"));
            assertEquals("对不起，您没有权限进行该操作", refused.getString("X_RESULTINFO"));
            // A refused call leaves no TL_M_ERROR_LOG row for its id.
            assertNull(ServiceCalls.queryValue("SELECT 1 FROM TL_M_ERROR_LOG WHERE ERROR_ID = ?", "W2-E2"));

            WebApp.Browser first = loggedIn("TEST0001", "test0001");
            // Home is biz/Home.page, found by SpecificationResolver below the web root
            WebApp.Answer home = first.get("app?service=page/Home");
            assertTrue(home.body.contains("<script type=\"text/javascript\" src=\"/biz/scripts/browsertrace.js\">"));
            assertEquals("0", reportError(first, "W2-E1", "x is not defined <b>").context().getString("X_RESULTCODE"));
            // The report is stored with the staff who sent it and with its markup escaped, so
            // "<b>" becomes "&lt;b&gt;".
            assertEquals("TEST0001 x is not defined &lt;b&gt;", ServiceCalls.queryValue(
                    "SELECT LOG_STAFF_ID || ' ' || ERROR_INFO FROM TL_M_ERROR_LOG WHERE ERROR_ID = ?", "W2-E1"));
        } finally {
            // The delete covers every Home row, including the one inserted above.
            ServiceCalls.update("DELETE FROM TD_S_PAGE_RIGHT WHERE PAGE_NAME = 'Home'");
            refresh(PagePrivCache.class);
        }
    }

    @Test
    public void subfolderPageIsFoundByDottedAndPlainNameInEitherOrder() throws Exception {
        // a fresh application, so that its first page looked up below the web root has a dotted name
        WebApp fresh = WebApp.start();
        try {
            WebApp.Browser browser = fresh.browser();
            assertEquals("0", browser.login("TEST0002", "test0002").getString("X_RESULTCODE"));
            // The dotted name is asked for first, then the plain one, and both must give the same
            // page.
            assertTrue(browser.get("app?service=page/biz.Home").text().contains("欢迎您，测试员二"));
            assertTrue(browser.get("app?service=page/Home").text().contains("欢迎您，测试员二"));
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void pageTraceIdIsReportedToTraceHandler() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("com.wade.trace").addAppender(appender);
        // pages start a trace with web.trace.enable, the tracer records it with biz.trace.enable
        ServiceCalls.update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'true' WHERE PARAM_NAME IN ('web.trace.enable', 'biz.trace.enable')");
        // Both flags are read through BizEnvCache, so one refresh covers them.
        refresh(BizEnvCache.class);
        try {
            WebApp.Browser browser = app.browser();
            WebApp.Answer login = browser.get("app?service=page/Login");
            // The trace id the page writes into its script must equal the one in the X-Trace-Id
            // header.
            assertTrue(login.body.contains("window.X_Trace_Id='" + login.traceId + "'"));
            WebApp.Answer answer = browser.post(TRACE, "traceId", login.traceId, "traceBrowserId", "B1", "startTime",
                    "100", "endTime", "250", "status", "complete", "isIE", "false", "ieVer", "");
            assertEquals(200, answer.status);
            // The probe line repeats the posted trace id, browser id, status and times.
            assertTrue(log.toString(), log.toString().contains(
                    "probe kind=browser trace=" + login.traceId + " browser=B1 status=complete start=100 end=250"));
        } finally {
            ServiceCalls.update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'false' WHERE PARAM_NAME IN ('web.trace.enable', 'biz.trace.enable')");
            refresh(BizEnvCache.class);
            Logger.getLogger("com.wade.trace").removeAppender(appender);
        }
    }

    @Test
    public void handlerMethodNeedsItsRight() throws Exception {
        ServiceCalls.update("INSERT INTO TD_S_AJAX_RIGHT (CLASS_NAME, METHOD_NAME, RIGHT_CODE, AJAX_STATUS)"
                + " VALUES ('com.valvalio.biz.view.handler.BrowserTraceHandler', 'trace', 'BULLETIN_EDIT', '1')");
        refresh(AjaxPrivCache.class);
        try {
            // An anonymous browser and a staff without the right are both refused with 403, while
            // the staff holding it gets 200.
            assertEquals(403, app.browser().post(TRACE, "traceId", "T1").status);
            assertEquals(403, loggedIn("TEST0002", "test0002").post(TRACE, "traceId", "T2").status);
            assertEquals(200, loggedIn("TEST0001", "test0001").post(TRACE, "traceId", "T3").status);
        } finally {
            ServiceCalls.update("DELETE FROM TD_S_AJAX_RIGHT WHERE CLASS_NAME = 'com.valvalio.biz.view.handler.BrowserTraceHandler'");
            refresh(AjaxPrivCache.class);
        }
    }
}
