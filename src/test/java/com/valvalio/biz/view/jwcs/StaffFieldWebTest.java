/*
 * Renders an example page that holds StaffField pickers and checks their HTML, using a WebApp
 * started with src/test/webapp so the page can be found. The first test checks three cases: a
 * picker with no value shows the logged-in staff, one with a value shows that staff's name, and
 * one with an empty value shows all staff. The second test turns on the watermark with a system
 * property and tracing with a TD_S_BIZENV row, then checks the scripts added to the page. A
 * finally block turns both off again and refreshes the cache.
 */
package com.valvalio.biz.view.jwcs;

import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.cache.BizEnvCache;
import com.valvalio.biz.view.WebApp;
import com.valvalio.cache.localcache.CacheFactory;

/**
 * W7: the staff picker StaffField in a page (the example page src/test/webapp/StaffFieldExample),
 * and the watermark and trace scripts BizPage adds to a page when they are configured.
 */
public class StaffFieldWebTest {

    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        // The directory argument adds src/test/webapp, where StaffFieldExample lives.
        app = WebApp.start("src/test/webapp");
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void pickerShowsTheChosenOrCurrentStaffAndOpensTheStaffSelection() throws Exception {
        WebApp.Browser browser = app.browser();
        assertEquals("0", browser.login("TEST0001", "test0001").getString("X_RESULTCODE"));
        String page = browser.get("app?service=page/StaffFieldExample").text();

        // no value: the current staff
        assertTrue(page, page.contains("<input type=\"hidden\" id=\"self\" name=\"self\" value=\"TEST0001\"/><span class=\"e_elements\">"
                + "<input type=\"text\" id=\"self_name\" name=\"self_name\" value=\"TEST0001|测试员一\" readonly=\"readonly\"/>"));
        // a value: its name from TD_M_STAFF; the button runs beforeAction, then opens biz.org.StaffSelect with the settings
        assertTrue(page, page.contains("value=\"TEST0002|测试员二\""));
        // The button clears the visible name field first, then appends its own "parameters"
        // attribute (here area=0732) to the popup's query of picker settings.
        assertTrue(page, page.contains("<input type=\"button\" id=\"staff_button\" value=\"...\" parameters=\"area=0732\" onclick=\""
                + "this.form.staff_name.value = '';javascript:popupPage('biz.org.StaffSelect','initStaffSelect','&amp;field_name=staff"
                + "&amp;multi=true&amp;isopen=false&amp;isblank=false&amp;check_dept_kind=false&amp;enable_area=true"
                + "&amp;enable_depart=false&amp;need_stafftag=false&amp;staff_tags=01&amp;' + this.getAttribute('parameters'),"
                + "'选择员工',750, null,'staff');\"/>"));
        // an empty value: all staff
        assertTrue(page, page.contains("id=\"any\" name=\"any\" value=\"\"/><span class=\"e_elements\"><input type=\"text\" id=\"any_name\""
                + " name=\"any_name\" value=\"全部员工\""));
    }

    @Test
    public void configuredWatermarkAndTraceScriptsAreAdded() throws Exception {
        // The watermark is read from a system property, while tracing comes from the TD_S_BIZENV
        // row.
        System.setProperty("watermark.open", "true");
        update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'true' WHERE PARAM_NAME = 'web.trace.enable'");
        // BizEnvCache keeps its loaded content until it is refreshed, so without this refresh the
        // updated row would go unseen.
        CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
        try {
            WebApp.Browser browser = app.browser();
            assertEquals("0", browser.login("TEST0001", "test0001").getString("X_RESULTCODE"));
            WebApp.Answer answer = browser.get("app?service=page/StaffFieldExample");
            String page = answer.body;
            // The inline trace script must carry the same trace id the answer reports.
            assertTrue(page, page.contains("<script type=\"text/javascript\" id=\"_trace_id\">\nwindow.X_Trace_Id='"
                    + answer.traceId + "';"));
            assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"/biz/scripts/browsertrace.js\"></script>"));
            // (?s) lets ".*" cross newlines. The watermark image is named after the logged-in
            // staff, and the pattern allows an optional "?v=" suffix.
            assertTrue(page, page.matches("(?s).*<script type=\"text/javascript\" id=\"_waterMarkInit\">\n\\$\\.style\\( \\$\\.fn\\.wade"
                    + " && \\$\\.fn\\.wade < 5 \\? document\\.body : document\\.documentElement, \"background-image\","
                    + "\"url\\(/static/wade/watermark/TEST0001\\.png(\\?v=\\w+)?\\)\"\\);.*"));
            // the page's head loads the script that gives the watermark script its $.style when no front-end library does
            assertTrue(page.contains("<script type=\"text/javascript\" src=\"biz/scripts/watermark.js\"></script>"));
            // The script the page head refers to must actually be served and must define $.style.
            WebApp.Answer script = browser.get("biz/scripts/watermark.js");
            assertEquals(200, script.status);
            assertTrue(script.body.contains("$.style = function (elem, name, value)"));
        } finally {
            // Both settings are restored and the cache refreshed, so later tests see tracing off
            // again.
            System.clearProperty("watermark.open");
            update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'web.trace.enable'");
            CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
        }
    }
}
