/*
 * Exercises SYS_FtpFileMgr, whose ACTION code picks the operation, on a plain site with GW false
 * and on a gateway site with GW true. file prepends the GW flag to the key-value arguments and
 * returns the result rows, and assertNotFound expects the lookup action to fail with the service's
 * not-found message. The tests that create records delete them again at the end, so no test
 * depends on another's data.
 */
package com.valvalio.biz.service.file;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.firstValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

/** The file-record actions of SYS_FtpFileMgr (no FTP transfer), on a plain site and a gateway site. */
public class FileServiceTest {

    private static IDataset file(String gw, Object... keyValues) throws Exception {
        // Two extra slots hold the GW pair; keyValues must alternate key and value, so ACTION,3
        // becomes GW,false,ACTION,3.
        Object[] args = new Object[keyValues.length + 2];
        args[0] = "GW";
        args[1] = gw;
        System.arraycopy(keyValues, 0, args, 2, keyValues.length);
        return call("SYS_FtpFileMgr", "TEST0002", args).getData();
    }

    private static void assertNotFound(String gw, String fileId, String site) throws Exception {
        try {
            file(gw, "ACTION", "0", "FILE_ID", fileId, "FTP_SITE", site);
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it and a found record fails the test.
            fail("file " + fileId + " found on " + site);
        } catch (Exception e) {
            assertEquals("根据文件标识[" + fileId + "]找不到记录", e.getMessage());
        }
    }

    @Test
    public void aFileRecordIsCreatedFoundAndDeleted() throws Exception {
        // Each pair holds the GW flag and the FTP site used with it.
        for (String[] site : new String[][] { { "false", "LOCAL" }, { "true", "GW_LOCAL" } }) {
            String gw = site[0];
            // Action 5 only reserves an id; the check below expects the id of the record created
            // next to be larger.
            String reserved = file(gw, "ACTION", "5").first().getString("FILE_ID");
            String created = file(gw, "ACTION", "3", "FILE_NAME", "月报.xls", "FTP_SITE", site[1], "FILE_TYPE", "1",
                    "FILE_KIND", "0", "FILE_SIZE", "2048").first().getString("FILE_ID");
            assertTrue(created + " after " + reserved, Long.parseLong(created) > Long.parseLong(reserved));

            IData found = file(gw, "ACTION", "0", "FILE_ID", created, "FTP_SITE", site[1]).first();
            assertEquals("月报.xls", found.getString("FILE_NAME"));
            // No FILE_PATH was given, so temp and the root path / are the values the service is
            // expected to fill in.
            assertEquals("temp", found.getString("FILE_PATH"));
            assertEquals("TEST0002", found.getString("CREA_STAFF"));
            assertEquals("/", found.getString("ROOT_PATH"));
            // Action 1 takes a comma-separated id list; only the created id has a stored record,
            // so one row comes back for two ids.
            assertEquals(1, file(gw, "ACTION", "1", "FILE_ID", created + "," + reserved).size());
            // Action 4 reads the site configuration and takes the site under the key ftpSite, not
            // FTP_SITE.
            assertEquals("biz", file(gw, "ACTION", "4", "ftpSite", site[1]).first().getString("ACCT_USR"));

            // an id without a record is passed over
            IDataset deleted = file(gw, "ACTION", "2", "FILE_ID", "0," + created);
            // Id 0 has no record, and the delete answers with a single row for the whole list
            // rather than one per id.
            assertEquals(1, deleted.size());
            assertEquals("true", deleted.first().getString("RESULT_CODE"));
            assertNotFound(gw, created, site[1]);
        }
    }

    @Test
    public void aRecordIsFoundOnlyOnItsOwnSite() throws Exception {
        // Created by a direct call without GW, on site LOCAL and with an explicit path.
        String id = firstValue(call("SYS_FtpFileMgr", "TEST0002", "ACTION", "3", "FILE_NAME", "a.txt", "FTP_SITE", "LOCAL",
                "FILE_PATH", "upload/2024"), "FILE_ID");
        // With an empty FTP_SITE the plain lookup finds the record, while naming the other site
        // does not.
        assertEquals("upload/2024", file("false", "ACTION", "0", "FILE_ID", id, "FTP_SITE", "").first().getString("FILE_PATH"));
        assertNotFound("false", id, "GW_LOCAL");
        // a gateway lookup joins the record to WD_GATEWAY_FTP, where site LOCAL is unknown
        assertNotFound("true", id, "");
        // Cleans up; the delete result is not checked.
        file("false", "ACTION", "2", "FILE_ID", id);
    }

    @Test
    public void aSiteConfigurationNeedsASiteName() throws Exception {
        try {
            // Without ftpSite the configuration action fails instead of returning an empty row.
            file("false", "ACTION", "4");
            fail();
        } catch (Exception e) {
            assertEquals("FTP站点配置不能为空", e.getMessage());
        }
        // An action code the service does not handle returns no rows rather than failing.
        assertEquals(0, file("false", "ACTION", "9").size());
        try {
            // On the gateway path an unknown site is refused with its name in the message.
            file("true", "ACTION", "4", "ftpSite", "NO_SUCH_SITE");
            fail();
        } catch (Exception e) {
            assertEquals("FTP站点配置异常[NO_SUCH_SITE]", e.getMessage());
        }
    }
}
