package com.valvalio.biz.ftpmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.ServiceCalls;
import com.valvalio.biz.util.Utility;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.file.FileUtil;
import com.valvalio.common.util.impl.DefaultFileAction;

/** X1: files put on an FTP site, found by id, fetched and removed through the file actions. */
public class FtpFileActionTest {

    private static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        home = LocalFtpServer.start();
    }

    private static IVisit visit(String staffId) {
        return Utility.createVisitByHead(ServiceCalls.input(staffId).getHead(), "sys");
    }

    private static <A extends DefaultFileAction> A as(A action, String staffId) {
        action.setVisit(visit(staffId));
        return action;
    }

    private static String text(File file) throws Exception {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } finally {
            file.delete();
        }
    }

    private static String upload(DefaultFileAction action, String site, String name, String content) throws Exception {
        return action.upload(new ByteArrayInputStream(content.getBytes("UTF-8")), site, "upload/attach", name);
    }

    @Test
    public void aFileGoesUpIsFoundByIdComesBackAndIsDeleted() throws Exception {
        FtpFileAction files = as(new FtpFileAction(), "TEST0001");
        String fileId = upload(files, "LOCAL", "C:\\docs\\说明.txt", "第一行\nsecond line");
        File stored = new File(home, "upload/attach/" + fileId);
        assertTrue(stored.isFile());

        IData info = files.query(fileId);
        assertEquals("说明.txt", info.getString("fileName"));
        assertEquals("TEST0001", info.getString("creaStaff"));
        assertEquals("LOCAL", info.getString("ftpSite"));
        assertEquals(".txt", ((IData) files.querys(fileId).get(fileId)).getString("fileType"));

        assertEquals("第一行\nsecond line", text(files.download(fileId)));

        assertTrue(files.delete(fileId));
        assertFalse(stored.exists());
        assertTrue(files.querys(fileId).isEmpty());

        // the client pool of the accounts table logs in to the same site
        assertNotNull(BizFTPClient.getInstance().getClient("LOCAL"));
    }

    @Test
    public void theGatewayActionDoesTheSameThroughTheGatewaySite() throws Exception {
        FtpGWFileAction files = as(new FtpGWFileAction(), "TEST0002");
        String fileId = upload(files, "GW_LOCAL", "清单.csv", "a,b\n1,2");
        assertTrue(new File(home, "upload/attach/" + fileId).isFile());

        IData info = files.query(fileId);
        assertEquals("清单.csv", info.getString("fileName"));
        assertEquals("TEST0002", info.getString("creaStaff"));
        assertEquals("a,b\n1,2", text(files.download(fileId)));

        assertTrue(files.delete(fileId));
        assertFalse(new File(home, "upload/attach/" + fileId).exists());
    }

    @Test
    public void aFileOfAMenuIsKeptFromStaffWithoutTheMenusRight() throws Exception {
        FtpFileAction owner = as(new FtpFileAction(), "TEST0001");
        owner.setContext(Collections.<String, Object>singletonMap("MENU_ID", "1001"));
        String fileId = upload(owner, "LOCAL", "公告.txt", "内容");
        owner.setContext(null);
        assertEquals("SYS_BULLETIN", owner.query(fileId).getString("privId"));

        FtpFileAction other = as(new FtpFileAction(), "TEST0003");
        try {
            other.download(fileId);
            fail("TEST0003 lacks SYS_BULLETIN");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("鉴权不通过"));
        }
        try {
            other.delete(fileId);
            fail("TEST0003 lacks SYS_BULLETIN");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("鉴权不通过"));
        }
        assertEquals("内容", text(as(new FtpFileAction(), "TEST0002").download(fileId)));
    }

    @Test
    public void changingToAMissingDirectoryCreatesItAndSaysSo() throws Exception {
        FileUtil site = new FileUtil(FtpFileAction.getFtpConfig("LOCAL", visit("TEST0001")));
        try {
            assertTrue(FtpFileAction.changeFtpDirectory(site, "made/here"));
        } finally {
            site.releaseResourse();
        }
        assertTrue(new File(home, "made/here").isDirectory());
    }
}
