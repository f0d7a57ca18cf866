/*
 * Exercises FtpFileAction and FtpGWFileAction against the loopback FTP server that LocalFtpServer
 * starts, and checks each stored file directly under that server's home directory. Each test
 * builds an action with as(), which attaches a visit for a staff id, then stores content with
 * upload(), which returns the file id. query and querys read the stored record, download returns a
 * local file that text() reads and deletes, and delete removes both the file and the record. The
 * server is started once in setUp and shared by every test, and stored files are found at
 * home/upload/attach/<fileId>.
 */
package com.valvalio.biz.ftpmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.ServiceCalls;
import com.valvalio.biz.util.Utility;
import com.valvalio.common.BaseException;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IVisit;
import com.valvalio.common.file.FileUtil;
import com.valvalio.common.util.impl.DefaultFileAction;

/** X1: files put on an FTP site, found by id, fetched and removed through the file actions. */
public class FtpFileActionTest {

    /**
     * Root of the FTP user's directory; a path on the site such as upload/attach/<fileId> is the
     * same relative path under this directory.
     */
    private static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        // LocalFtpServer.start returns the directory it already made when it is called again, so
        // this class and ImpExpTest share one server per JVM.
        home = LocalFtpServer.start();
    }

    private static IVisit visit(String staffId) {
        return Utility.createVisitByHead(ServiceCalls.input(staffId).getHead(), "sys");
    }

    private static <A extends DefaultFileAction> A as(A action, String staffId) {
        // The visit carries the staff id that the file action records as creaStaff and checks
        // rights against, as the assertions in the tests show.
        action.setVisit(visit(staffId));
        return action;
    }

    private static String text(File file) throws Exception {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } finally {
            // Deleting in finally removes the downloaded or copied file even when reading fails,
            // so repeated runs do not leave files behind.
            file.delete();
        }
    }

    private static String upload(DefaultFileAction action, String site, String name, String content) throws Exception {
        // Every upload through this helper goes to the upload/attach directory; the name passed in
        // may carry a client path, which the record strips (see the first test).
        return action.upload(new ByteArrayInputStream(content.getBytes("UTF-8")), site, "upload/attach", name);
    }

    @Test
    public void aFileGoesUpIsFoundByIdComesBackAndIsDeleted() throws Exception {
        FtpFileAction files = as(new FtpFileAction(), "TEST0001");
        // A Windows path with a non-ASCII name: only the part after the last backslash is expected
        // back as fileName.
        String fileId = upload(files, "LOCAL", "C:\\docs\\说明.txt", "第一行\nsecond line");
        File stored = new File(home, "upload/attach/" + fileId);
        assertTrue(stored.isFile());

        IData info = files.query(fileId);
        assertEquals("说明.txt", info.getString("fileName"));
        assertEquals("TEST0001", info.getString("creaStaff"));
        assertEquals("LOCAL", info.getString("ftpSite"));
        // querys returns a map keyed by file id, so the record is looked up by the same id;
        // fileType keeps the leading dot.
        assertEquals(".txt", ((IData) files.querys(fileId).get(fileId)).getString("fileType"));

        assertEquals("第一行\nsecond line", text(files.download(fileId)));

        assertTrue(files.delete(fileId));
        assertFalse(stored.exists());
        // After delete, querys finds nothing for the id, so the record was removed along with the
        // file.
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

    /** A stream that arrives in pieces, as from the network: available() tells only the first one. */
    private static InputStream pieces(String... parts) throws Exception {
        List<InputStream> streams = new ArrayList<InputStream>();
        for (String part : parts) {
            streams.add(new ByteArrayInputStream(part.getBytes("UTF-8")));
        }
        // SequenceInputStream.available() reports only the stream it is currently reading, so for
        // pieces(first, second) it gives 1500 while 2200 bytes follow.
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    @Test
    public void theGatewayStoresAndCopiesAStreamThatArrivesInPieces() throws Exception {
        FtpGWFileAction files = as(new FtpGWFileAction(), "TEST0002");
        // 375 copies of the four-byte "a,b\n" make 1500 bytes and 175 copies of "1,2\n" make 700,
        // so the stored file must be 2200 bytes, as asserted below.
        String first = StringUtils.repeat("a,b\n", 375);
        String second = StringUtils.repeat("1,2\n", 175);
        String fileId = files.upload(pieces(first, second), "GW_LOCAL", "upload/attach", "长清单.csv");
        assertEquals("2200", files.query(fileId).getString("FILE_SIZE"));
        assertEquals(first + second, text(files.download(fileId)));

        // A new stream is needed because the first one was read to its end; sites and directories
        // pair by index, so the file is written once to copy/one and once to copy/two of GW_LOCAL.
        assertTrue(files.copyFile(pieces(first, second), fileId, "长清单.csv", false, new String[] { "GW_LOCAL", "GW_LOCAL" },
                new String[] { "copy/one", "copy/two" }));
        assertEquals(first + second, text(new File(home, "copy/one/" + fileId)));
        assertEquals(first + second, text(new File(home, "copy/two/" + fileId)));
        assertTrue(files.delete(fileId));
    }

    @Test
    public void aFileWhoseExtensionIsNotInTheListIsRefused() throws Exception {
        // "c" is part of ".csv" and ".doc" in upload.filetype.all, but not an allowed extension
        for (Object[] action : new Object[][] { { as(new FtpFileAction(), "TEST0001"), "LOCAL" },
                { as(new FtpGWFileAction(), "TEST0002"), "GW_LOCAL" } }) {
            try {
                // The array holds Object, so the action and its site are cast back before being
                // passed to the shared upload helper.
                upload((DefaultFileAction) action[0], (String) action[1], "main.c", "int main;");
                fail(action[0] + " stored main.c");
            } catch (BaseException e) {
                assertEquals("上传文件时发现非法的文件类型", e.getMessage());
            }
        }
    }

    @Test
    public void aFileOfAMenuIsKeptFromStaffWithoutTheMenusRight() throws Exception {
        FtpFileAction owner = as(new FtpFileAction(), "TEST0001");
        // The menu id in the context ties the uploaded file to that menu's right; it is cleared
        // right after so the owner's later calls carry no menu.
        owner.setContext(Collections.<String, Object>singletonMap("MENU_ID", "1001"));
        String fileId = upload(owner, "LOCAL", "公告.txt", "内容");
        owner.setContext(null);
        // Menu 1001 maps to the right SYS_BULLETIN, which is stored as the file's privId.
        assertEquals("SYS_BULLETIN", owner.query(fileId).getString("privId"));

        FtpFileAction other = as(new FtpFileAction(), "TEST0003");
        try {
            other.download(fileId);
            fail("TEST0003 lacks SYS_BULLETIN");
        } catch (RuntimeException e) {
            // The message is passed to assertTrue so that a different refusal shows up in the
            // failure.
            assertTrue(e.getMessage(), e.getMessage().endsWith("鉴权不通过"));
        }
        try {
            other.delete(fileId);
            fail("TEST0003 lacks SYS_BULLETIN");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("鉴权不通过"));
        }
        // Another staff, TEST0002, can still download the file, so the refusals above come from
        // the missing right and not from TEST0003 not owning the file.
        assertEquals("内容", text(as(new FtpFileAction(), "TEST0002").download(fileId)));
    }

    @Test
    public void changingToAMissingDirectoryCreatesItAndSaysSo() throws Exception {
        FileUtil site = new FileUtil(FtpFileAction.getFtpConfig("LOCAL", visit("TEST0001")));
        try {
            // Asking for a nested directory that does not exist yet returns true, and the check
            // below confirms it was made on disk.
            assertTrue(FtpFileAction.changeFtpDirectory(site, "made/here"));
        } finally {
            site.releaseResourse();
        }
        assertTrue(new File(home, "made/here").isDirectory());
    }
}
