/*
 * Tests the bulletin pages end to end, through browsers that log in to one WebApp started before
 * the class's tests and stopped after them. The first test has an author publish two bulletins to
 * area 0732. A reader pages through them one row at a time, opens one, and finds it again as read;
 * the author then deletes it. The second test checks the required-field errors and the refusals
 * for a staff without the right. The helpers loggedIn and rows are package-visible and are reused
 * by the other info web tests.
 */
package com.valvalio.biz.view.info;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.view.WebApp;

/** W3: bulletins through the pages info.BulletinEdit, info.BulletinList and info.BulletinView. */
public class BulletinWebTest {

    private static final String LIST = "app?service=page/info.BulletinList&listener=queryBulletins";

    private static final String EDIT = "app?service=page/info.BulletinEdit&listener=updateBulletin";

    /**
     * Matches the HTML-escaped link to a view page and captures the id and the link text up to the
     * next tag. For example,
     * "...BulletinView&amp;listener=queryBulletin&amp;INFO_ID=42">W3停电通知</a>" gives "42" and
     * "W3停电通知".
     */
    private static final Pattern ROW = Pattern.compile("View&amp;listener=\\w+&amp;INFO_ID=(\\d+)\">([^<]*)</a>");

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
     * Each call opens a new browser and asserts a login result code of "0", so a failed login
     * stops the test here rather than at a later page.
     */
    static WebApp.Browser loggedIn(WebApp app, String staffId, String password) throws Exception {
        WebApp.Browser browser = app.browser();
        assertEquals("0", browser.login(staffId, password).getString("X_RESULTCODE"));
        return browser;
    }

    /** The "INFO_ID topic" of each row (its link to the view page) of a rendered list. */
    static String rows(WebApp.Answer list) {
        StringBuilder rows = new StringBuilder();
        Matcher m = ROW.matcher(list.text());
        while (m.find()) {
            // The ";" goes only between rows, so a list without rows gives "", and two rows give
            // something like "41 W3停电通知;42 W3停水通知".
            rows.append(rows.length() > 0 ? ";" : "").append(m.group(1)).append(' ').append(m.group(2));
        }
        return rows.toString();
    }

    @Test
    public void bulletinIsPublishedToAnAreaListedPagedReadAndDeleted() throws Exception {
        WebApp.Browser author = loggedIn(app, "TEST0001", "test0001");
        // The edit form must offer area 0732 to the author before a bulletin is published to it.
        assertTrue(author.get("app?service=page/info.BulletinEdit").text().contains("value=\"0732\""));
        for (String topic : new String[] { "W3停电通知", "W3停水通知" }) {
            // Two bulletins are needed so that a page size of 1 yields two pages. The [b] markup
            // and the newline are checked later in their rendered form.
            assertEquals("0", author.post(EDIT, "ajax", "true", "INFO_TOPIC", topic, "INFO_RECES", "0732",
                    "INFO_CONTENT", "明天[b]停[/b]\n请留意", "END_TIME", "2099-12-31").context().getString("X_RESULTCODE"));
        }

        // staff of area 0732: both found by a part of the topic, one a page
        WebApp.Browser reader = loggedIn(app, "TEST0002", "test0002");
        WebApp.Answer first = reader.post(LIST, "cond_INFO_TOPIC", "W3停", "infonav_pagesize", "1");
        // With a page size of 1, the pager must report two rows in all and show page one.
        assertTrue(first.text(), first.text().contains("共 2 条，第 1 页"));
        String second = rows(reader.post(LIST, "cond_INFO_TOPIC", "W3停", "infonav_pagesize", "1", "infonav_current", "2"));
        // Page two must hold exactly one row, since the pattern has no ";". Either topic is
        // accepted because the order is not asserted.
        assertTrue(second, second.matches("\\d+ W3停(电|水)通知"));
        // The two pages must show different bulletins.
        assertNotEquals(rows(first), second);
        String infoId = second.split(" ")[0];

        WebApp.Answer view = reader.get("app?service=page/info.BulletinView&listener=queryBulletin&INFO_ID=" + infoId);
        // Opening the view renders [b]...[/b] as <b> and the newline as <br />.
        assertTrue(view.text(), view.text().contains("明天<b>停</b><br />请留意"));
        // The view marks the reader's own instance row as read, with INST_STATUS "1".
        assertEquals("1", queryValue("select INST_STATUS from TF_F_INFO_INSTANCE where INFO_ID = ? and RECE_OBJ = 'TEST0002'", infoId));
        // The closing quote keeps an id from matching a longer one, so 4 does not match
        // INFO_ID=42.
        assertTrue(reader.post(LIST, "cond_INFO_TOPIC", "W3停", "cond_INST_STATUS", "1").text().contains("INFO_ID=" + infoId + "\""));

        JSONObject deleted = author.post("app?service=page/info.BulletinList&listener=deleteBulletins", "ajax", "true",
                "INFO_IDS", infoId).context();
        assertEquals("0", deleted.getString("X_RESULTCODE"));
        // After the delete, the reader's list no longer shows the bulletin.
        assertFalse(rows(reader.post(LIST, "cond_INFO_TOPIC", "W3停")).contains(infoId + " "));
        // without DELETE_DATA the author still finds it among the deleted ones
        assertTrue(rows(author.post(LIST, "cond_INFO_TOPIC", "W3停", "cond_INFO_STATUS", "1")).startsWith(infoId + " "));
    }

    @Test
    public void publishingNeedsTheRightAndEveryField() throws Exception {
        WebApp.Browser author = loggedIn(app, "TEST0001", "test0001");
        // Each of the three required fields is left out in turn, and each answer names the missing
        // one.
        assertEquals("公告主题不能为空！", author.post(EDIT, "ajax", "true", "INFO_RECES", "0732", "INFO_CONTENT", "x")
                .context().getString("X_RESULTINFO"));
        assertEquals("发布区域不能为空！", author.post(EDIT, "ajax", "true", "INFO_TOPIC", "x", "INFO_CONTENT", "x")
                .context().getString("X_RESULTINFO"));
        assertEquals("公告内容不能为空！", author.post(EDIT, "ajax", "true", "INFO_TOPIC", "x", "INFO_RECES", "0732")
                .context().getString("X_RESULTINFO"));

        // TEST0002 lacks BULLETIN_EDIT: the page right (TD_S_PAGE_RIGHT info.BulletinEdit) and the delete listener refuse
        WebApp.Browser reader = loggedIn(app, "TEST0002", "test0002");
        assertEquals("对不起，您没有权限进行该操作", reader.post(EDIT, "ajax", "true", "INFO_TOPIC", "x", "INFO_RECES", "0732",
                "INFO_CONTENT", "x").context().getString("X_RESULTINFO"));
        // The page-right check and the delete listener answer with their own texts, so each is
        // asserted exactly.
        assertEquals("对不起，你没有权限进行该操作！", reader.post("app?service=page/info.BulletinList&listener=deleteBulletins",
                "ajax", "true", "INFO_IDS", "1").context().getString("X_RESULTINFO"));
        // a bulletin is shown to its receivers only, whatever STAFF_ID the request names
        assertEquals("对不起，您没有权限查看该公告！", reader.post("app?service=page/info.BulletinView&listener=queryBulletin",
                "ajax", "true", "INFO_ID", "1", "STAFF_ID", "TEST0001").context().getString("X_RESULTINFO"));
    }
}
