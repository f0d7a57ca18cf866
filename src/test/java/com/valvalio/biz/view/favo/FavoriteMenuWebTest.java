package com.valvalio.biz.view.favo;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.view.WebApp;

/**
 * W6: favourite menus through the page favo.FavoriteMenu. Both listeners list the favourites
 * (deleteFavoriteMenus deletes the ticked MENU_IDS, then lists again) with MenuDAO.queryFavoriteMenus,
 * whose START WITH ... CONNECT BY H2 cannot run (see the README). On H2 the page therefore answers
 * that statement's error, and the request's transaction, the delete included, is rolled back; the
 * delete itself is run by the service test (MenuServiceTest).
 */
public class FavoriteMenuWebTest {

    private static final String DELETE = "app?service=page/favo.FavoriteMenu&listener=deleteFavoriteMenus";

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
    public void tickedMenusReachTheDeleteAndTheListAfterItNeedsConnectBy() throws Exception {
        // TEST0001 is the staff who logs in below, so the row counts as one of that staff's
        // favourites. The finally block deletes it whatever the asserts do.
        update("insert into TF_F_FAVORITE_MENU (MENU_ID, CREATE_STAFF_ID, DEPART_ID, CITY_CODE, EPARCHY_CODE, CREATE_TIME)"
                + " values ('1003', 'TEST0001', '00001', '0731', '0731', SYSDATE)");
        try {
            WebApp.Browser browser = app.browser();
            assertEquals("0", browser.login("TEST0001", "test0001").getString("X_RESULTCODE"));
            // With no ticked menu, the listener refuses before any delete or listing.
            assertEquals("参数MENU_IDS不能为空", browser.post(DELETE, "ajax", "true").context().getString("X_RESULTINFO"));

            // the form posts a MENU_IDS checkbox per ticked menu, read joined with ","
            JSONObject answer = browser.post(DELETE, "ajax", "true", "MENU_IDS", "1003", "MENU_IDS", "1002").context();
            // On H2 the listing after the delete fails on CONNECT BY, so the answer carries that
            // statement's error.
            assertEquals("-1", answer.getString("X_RESULTCODE"));
            assertTrue(answer.getString("X_RESULTINFO"), answer.getString("X_RESULTINFO").contains("CONNECT BY PRIOR PARENT_MENU_ID"));
            // Both rows are still there because the failed listing rolled back the delete. Only
            // 1003 is inserted here, so the 1002 row must already exist.
            assertEquals("2", queryValue("select count(*) from TF_F_FAVORITE_MENU where MENU_ID in ('1002', '1003')"
                    + " and CREATE_STAFF_ID = 'TEST0001'"));
        } finally {
            // Only 1003 is removed, because 1002 was there before the test.
            update("delete from TF_F_FAVORITE_MENU where MENU_ID = '1003'");
        }
    }
}
