/*
 * Covers the security services: staff lookup, login checks and logs, privilege answers, bound
 * addresses and time windows, the lock after failed tries, the 4A rule and a pushed force-logout
 * message. loginCheck sends the values the login page passes to SYS_Security_StaffLoginCheck, and
 * assertRefused expects that call to fail with a message starting with the given text. Tests that
 * write lock, address or time rows for TEST0003 delete them in a finally block, so each test
 * starts from the base data.
 */
package com.valvalio.biz.service.security;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.firstValue;
import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.TreeSet;

import net.sf.json.JSONObject;

import org.junit.Test;

import com.valvalio.biz.message.MessageFactory;
import com.valvalio.biz.message.xmlconfig.MessageGroup;
import com.valvalio.biz.message.xmlconfig.MessageXml;

import com.valvalio.common.data.IData;

public class SecurityServiceTest {

    /** The login checks of BizLoginPage for a staff of eparchy 0731 coming from ipAddr. */
    private static void loginCheck(String staffId, String ipAddr, boolean validPassword, int tries) throws Exception {
        // PASSWD_CHECK is true in every call here; IS_VALID_STAFF says whether the password
        // matched, and REAL_TRY_COUNT carries the try count the lock rule reads.
        call("SYS_Security_StaffLoginCheck", staffId, "STAFF_ID", staffId, "STAFF_EPARCHY_CODE", "0731",
                "IP_ADDR", ipAddr, "PASSWD_CHECK", true, "IS_VALID_STAFF", validPassword, "REAL_TRY_COUNT", tries);
    }

    private static void assertRefused(String message, String staffId, String ipAddr, boolean validPassword, int tries)
            throws Exception {
        try {
            loginCheck(staffId, ipAddr, validPassword, tries);
            // fail throws an AssertionError, an Error the catch below does not take, so a check
            // that passes is reported.
            fail("login check passed: " + message);
        } catch (Exception e) {
            // startsWith lets the service append details after the fixed text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void staffLogsInAndOut() throws Exception {
        IData staff = call("SYS_Security_GetStaffInfo", "TEST0001", "STAFF_ID", "TEST0001", "PASSWORD", "test0001")
                .getData().first();
        assertEquals("省公司信息中心", staff.getString("DEPART_NAME"));
        // The stored password is compared as the fixed uppercase hex text held for this staff.
        assertEquals("711B8491BBAC976C8A694866440D434A",
                firstValue(call("SYS_Security_GetStaffPasswd", "TEST0001", "STAFF_ID", "TEST0001"), "STAFF_PASSWD"));
        assertEquals("true", firstValue(call("SYS_Security_4ALoginCheck", "TEST0001", "STAFF_ID", "TEST0001",
                "STAFF_EPARCHY_CODE", "0731"), "loginRight"));
        // A passing login check returns no rows; a refusal comes only as an exception.
        assertEquals(0, call("SYS_Security_StaffLoginCheck", "TEST0001", "STAFF_ID", "TEST0001", "STAFF_EPARCHY_CODE",
                "0731", "IP_ADDR", "127.0.0.1", "PASSWD_CHECK", true, "IS_VALID_STAFF", true).getData().size());

        String logId = firstValue(call("SYS_Security_CreateStaffLog", "TEST0001", "IP_ADDR", "127.0.0.1"), "LOGIN_LOG_ID");
        // The id must have at least sixteen digits: eight, then eight or more.
        assertTrue(logId, logId.matches("\\d{8}\\d{8,}"));
        call("SYS_Security_UpdateStaffLog", "TEST0001", "LOGIN_LOG_ID", logId, "REMARK", "logout");
        // A function right answers __true, unlike a field right, which answers its level.
        assertEquals("__true", firstValue(call("SYS_Security_HasPriv", "TEST0001", "STAFF_ID", "TEST0001",
                "PRIV_CODE", "SYS_BULLETIN"), "RET"));
        assertEquals(0, call("SYS_Security_Logout", "TEST0001", "STAFF_ID", "TEST0001").getData().size());
    }

    @Test
    public void aForceLogoutIsPushedToTheStaffsSessions() throws Exception {
        // Port 0 takes a free port on the loopback address; a backlog of 1 is enough for the
        // single push connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        MessageFactory.getDefaultAccess();
        MessageGroup group = MessageXml.getDefaultGroup();
        // Keeps the configured cluster addresses so the finally block can put them back for other
        // tests.
        TreeSet<String> shipped = group.getClusterAddress();
        // Points the push at the local server socket instead of the configured cluster.
        group.setClusterAddress(new TreeSet<String>(Collections.singleton("127.0.0.1:" + server.getLocalPort())));
        try {
            // accept waits at most ten seconds instead of hanging when no push arrives.
            server.setSoTimeout(10000);
            // TASK_LOG_ID of the reply carries the target staff id.
            assertEquals("TEST0002", firstValue(call("SYS_Security_SendForceLogoutMessage", "TEST0001",
                    "STAFF_ID", "TEST0002", "CONTENT", "请重新登录"), "TASK_LOG_ID"));
            Socket push = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(push.getInputStream(), "UTF-8"));
            assertEquals("POST /push HTTP/1.1", in.readLine());
            int length = 0;
            // Headers end at the empty line; only Content-Length is kept, and it stays 0 if
            // absent.
            for (String header = in.readLine(); header.length() > 0; header = in.readLine()) {
                if (header.startsWith("Content-Length: ")) {
                    // 16 is the length of the prefix Content-Length: with its trailing space.
                    length = Integer.parseInt(header.substring(16));
                }
            }
            char[] body = new char[length];
            // read may return fewer chars than asked, so the loop advances by each read's count
            // until length chars are in.
            for (int read = 0; read < length; read += in.read(body, read, length - read)) {
                // the form is URL-encoded ASCII: one char a byte
            }
            String form = new String(body);
            // A minimal 200 reply so the sender sees the push succeed before the connection
            // closes.
            push.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
            push.close();
            assertTrue(form, form.startsWith("staffId=TEST0002&content="));
            // Compared as JSON objects, so the key order in the pushed text does not matter.
            assertEquals(JSONObject.fromObject("{\"TYPE\":\"051\",\"TOPIC\":\"forcelogout\",\"CONTENT\":\"请重新登录\"}"),
                    JSONObject.fromObject(URLDecoder.decode(form.substring(form.indexOf("content=") + 8), "UTF-8")));
        } finally {
            // Restores the addresses and frees the port even when an assertion failed.
            group.setClusterAddress(shipped);
            server.close();
        }
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // A wrong password finds no staff row rather than raising an error.
        assertEquals(0, call("SYS_Security_GetStaffInfo", "TEST0001", "STAFF_ID", "TEST0001", "PASSWORD", "test0002")
                .getData().size());
        assertRefused("员工或口令不正确", "TEST0001", "127.0.0.1", false, 1);
    }

    @Test
    public void theFifthFailedTryLocksTheStaffWhoIsThenRefused() throws Exception {
        try {
            // A fourth failed try is refused only as a wrong password; the fifth also locks the
            // staff.
            assertRefused("员工或口令不正确", "TEST0003", "127.0.0.1", false, 4);
            assertRefused("系统登录：您的密码尝试[5]次失败", "TEST0003", "127.0.0.1", false, 5);
            // The lock is logged with the address of the last try in RSRV_STR1.
            assertEquals("127.0.0.1", queryValue("select RSRV_STR1 from TL_M_RIGHTLOG where OPERED_STAFF_ID = ?"
                    + " and RIGHT_CODE = 'STAFF_UNLOG_FLAG' and USE_TAG = '2'", "TEST0003"));
            // Once locked, the staff is refused even with a valid password and no failed tries.
            assertRefused("该工号已被系统锁定", "TEST0003", "127.0.0.1", true, 0);
        } finally {
            update("delete from TL_M_RIGHTLOG where OPERED_STAFF_ID = ?", "TEST0003");
        }
    }

    @Test
    public void loginIsLimitedToTheStaffsTimeWindowAndBoundAddresses() throws Exception {
        try {
            // Binds TEST0003 to the address range from the first to the second address.
            update("insert into TF_M_STAFFTERMIPADDR (STAFF_ID, IP_START, IP_END, SYS_TAG) values (?, ?, ?, '1')",
                    "TEST0003", "127.0.0.1", "127.0.0.9");
            // An address inside the range passes.
            loginCheck("TEST0003", "127.0.0.5", true, 0);
            assertRefused("该工号已设定必须以指定的IP登录", "TEST0003", "127.0.1.5", true, 0);
            // The refused address is logged as a login failure.
            assertEquals("SYS_LOGIN_FAIL_LOG", queryValue("select RIGHT_CODE from TL_M_RIGHTLOG where OPERED_STAFF_ID = ?"
                    + " and RSRV_STR1 = '127.0.1.5'", "TEST0003"));

            // A time window that lies in the past, so any login now falls outside it.
            update("insert into TF_M_STAFFDATETIME (STAFF_ID, STARTDT, ENDDT, STARTTM, ENDTM) values (?, ?, ?, ?, ?)",
                    "TEST0003", "20000101", "20000102", "080000", "180000");
            // The message spells the window out from the row's date and time fields.
            assertRefused("您的工号已被限制在以下时间内登陆：2000年01月01日08时00分00秒至2000年01月02日18时00分00秒",
                    "TEST0003", "127.0.0.5", true, 0);
        } finally {
            // All three tables are cleaned, including the failure log the refused address wrote.
            update("delete from TF_M_STAFFTERMIPADDR where STAFF_ID = ?", "TEST0003");
            update("delete from TF_M_STAFFDATETIME where STAFF_ID = ?", "TEST0003");
            update("delete from TL_M_RIGHTLOG where OPERED_STAFF_ID = ?", "TEST0003");
        }
    }

    @Test
    public void staffOfA4AEparchyMustComeThrough4AUnlessSuperStaff() throws Exception {
        // For eparchy 0732 this staff is refused unless IS_4A_LOGIN is set.
        assertEquals("false", firstValue(call("SYS_Security_4ALoginCheck", "TEST0002", "STAFF_ID", "TEST0002",
                "STAFF_EPARCHY_CODE", "0732"), "loginRight"));
        assertEquals("true", firstValue(call("SYS_Security_4ALoginCheck", "TEST0002", "STAFF_ID", "TEST0002",
                "STAFF_EPARCHY_CODE", "0732", "IS_4A_LOGIN", true), "loginRight"));
        // TEST0001 passes for the same eparchy without the flag.
        assertEquals("true", firstValue(call("SYS_Security_4ALoginCheck", "TEST0001", "STAFF_ID", "TEST0001",
                "STAFF_EPARCHY_CODE", "0732"), "loginRight"));
    }

    @Test
    public void hasPrivAnswersFunctionRightsThenFieldRights() throws Exception {
        // a field right answers with its level; an expired temporary right is not held
        assertEquals("1", firstValue(call("SYS_Security_HasPriv", "TEST0001", "STAFF_ID", "TEST0001",
                "PRIV_CODE", "SYS_PROVINCE"), "RET"));
        // The __false answer with its prefix is the function-right form, not a field-right level.
        assertEquals("__false", firstValue(call("SYS_Security_HasPriv", "TEST0002", "STAFF_ID", "TEST0002",
                "PRIV_CODE", "BULLETIN_EDIT"), "RET"));
    }
}
