/*
 * Stores a file through the import/export file action as TEST0001 on a local FTP server started
 * before the WebApp. The test then fetches its download link as three different browsers. The
 * owner gets status 200 with the exact content and the encoded file name in the disposition, while
 * another staff and a browser that never logged in get 403.
 */
package com.valvalio.biz.view.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.ServiceCalls;
import com.valvalio.biz.ftpmgr.LocalFtpServer;
import com.valvalio.biz.util.Utility;
import com.valvalio.biz.view.WebApp;
import com.valvalio.common.util.IFileAction;
import com.valvalio.common.util.parser.ImpExpUtil;

/** W8: a file stored on the FTP site is served at attach (BizFileServlet) to the staff who stored it only. */
public class FileDownloadWebTest {

    private static WebApp app;

    @BeforeClass
    public static void start() throws Exception {
        LocalFtpServer.start();
        app = WebApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void theStaffWhoStoredAFileFetchesItAndNobodyElseDoes() throws Exception {
        String content = "第一行\nsecond line";
        IFileAction files = ImpExpUtil.getImpExpManager().getFileAction();
        // The visit built from TEST0001's request head makes TEST0001 the file's owner; it is
        // cleared again right after the upload.
        files.setVisit(Utility.createVisitByHead(ServiceCalls.input("TEST0001").getHead(), "sys"));
        String fileId = files.upload(new ByteArrayInputStream(content.getBytes("UTF-8")), "LOCAL", "upload/attach", "说明.txt");
        files.setVisit(null);
        String link = ImpExpUtil.getDownloadPath(fileId, "说明.txt");

        WebApp.Browser owner = app.browser();
        assertEquals("0", owner.login("TEST0001", "test0001").getString("X_RESULTCODE"));
        WebApp.Answer file = owner.get(link);
        assertEquals(200, file.status);
        assertEquals(content, file.body);
        // The file name appears URL-encoded in the Content-Disposition header.
        assertTrue(file.disposition, file.disposition.contains(URLEncoder.encode("说明.txt", "UTF-8")));

        WebApp.Browser other = app.browser();
        assertEquals("0", other.login("TEST0002", "test0002").getString("X_RESULTCODE"));
        assertEquals(403, other.get(link).status);
        // A new browser that has not logged in is refused as well.
        assertEquals(403, app.browser().get(link).status);
    }
}
