/*
 * Walks one browser session through the login cycle against an application started once for the
 * class. An anonymous page request is redirected to the error page, and a wrong password is
 * refused. The right password opens Home with a greeting, and logout returns the session to the
 * login form. The steps depend on each other, because the browser's session cookie carries the
 * login state from request to request.
 */
package com.valvalio.biz.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** W1: log in and out through the login page; pages need a session (web.xml, BizSessionFilter, BizLoginPage). */
public class WebLoginTest {

    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = WebApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void pageWithoutSessionLeadsToLoginAndStaffLogsInAndOut() throws Exception {
        WebApp.Browser browser = app.browser();

        WebApp.Answer home = browser.get("app?service=page/Home");
        // Without a session the page is not served; the redirect goes to an error page that
        // carries the timeout message key and a link back to Login.
        assertEquals(302, home.status);
        assertTrue(home.location, home.location.endsWith(
                "/app?service=page/Error&message=@web.servlet.session.timeout&backPage=?service=page/Login"));
        // The Location is absolute, which Browser passes through unchanged.
        WebApp.Answer error = browser.get(home.location);
        assertTrue(error.text(), error.text().contains("会话已超时或尚未登录"));
        assertTrue(error.body.contains("href=\"?service=page/Login\""));
        WebApp.Answer login = browser.get("app?service=page/Login");
        assertTrue(login.body.contains("name=\"STAFF_ID\"") && login.body.contains("biz/scripts/login.js"));

        JSONObject refused = browser.login("TEST0001", "test0002");
        assertEquals("-1", refused.getString("X_RESULTCODE"));
        assertEquals("员工或口令不正确!!", refused.getString("X_RESULTINFO"));
        // A refused login leaves the session without a staff, so Home is still redirected.
        assertEquals(302, browser.get("app?service=page/Home").status);

        assertEquals("0", browser.login("TEST0001", "test0001").getString("X_RESULTCODE"));
        home = browser.get("app?service=page/Home");
        assertEquals(200, home.status);
        assertTrue(home.text(), home.text().contains("欢迎您，测试员一（TEST0001）"));

        // Logout answers with the login page itself rather than a redirect.
        WebApp.Answer out = browser.get("app?service=page/Login&listener=logout");
        assertTrue(out.body.contains("name=\"STAFF_ID\""));
        assertEquals(302, browser.get("app?service=page/Home").status);
    }
}
