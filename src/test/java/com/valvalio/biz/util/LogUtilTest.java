/*
 * Points the log server row LOGSRV1 at a UDP socket the test owns, turns on dao.logger, and reads
 * the datagrams the program sends. The tests check service logs (1001), statement logs (1002),
 * login (1020) and logout (1021) logs, and a type's threshold. Setup and teardown change shared
 * tables and refresh LogCfgCache and BizEnvCache so the program sees the change. All tests share
 * one socket, so datagrams left by earlier calls can arrive; receive skips them by matching.
 */
package com.valvalio.biz.util;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.cache.BizEnvCache;
import com.valvalio.biz.cache.LogCfgCache;
import com.valvalio.biz.view.WebApp;
import com.valvalio.cache.localcache.CacheFactory;

/**
 * L1: business logs (BizLog/LogUtil through the log server client) reach the log server that
 * WD_LOG_* names, here a UDP receiver on a free loopback port.
 */
public class LogUtilTest {

    /**
     * One socket for the whole class, opened before the first test and closed after the last.
     */
    private static DatagramSocket server;

    @BeforeClass
    public static void pointLogServerHere() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is then written into
        // WD_LOG_SRV.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        call("SYS_Security_GetStaffInfo", "TEST0001", "STAFF_ID", "TEST0001"); // the program has started
        update("UPDATE WD_LOG_SRV SET SERV_PORT = ? WHERE SERV_ID = 'LOGSRV1'", server.getLocalPort());
        update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'true' WHERE PARAM_NAME = 'dao.logger'");
        CacheFactory.getReadOnlyCache(LogCfgCache.class).refresh();
        CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
    }

    @AfterClass
    public static void restore() throws Exception {
        // Puts back the configured port and turns the statement logger off again.
        update("UPDATE WD_LOG_SRV SET SERV_PORT = 10514 WHERE SERV_ID = 'LOGSRV1'");
        update("UPDATE TD_S_BIZENV SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'dao.logger'");
        CacheFactory.getReadOnlyCache(LogCfgCache.class).refresh();
        CacheFactory.getReadOnlyCache(BizEnvCache.class).refresh();
        server.close();
    }

    /** The data of the next log of the type (any type for "") whose text contains {@code part}, or null after the wait. */
    private static JSONObject receive(String type, String part, int waitMillis) throws Exception {
        // Each datagram is "type|json". The loop reads until a match or until the whole wait has
        // passed, discarding datagrams that do not match, so waitMillis bounds the total time
        // rather than each read.
        long end = System.currentTimeMillis() + waitMillis;
        byte[] buf = new byte[65536];
        while (System.currentTimeMillis() < end) {
            // The timeout is the time left, but at least 1 ms, because a timeout of 0 would make
            // receive block without limit.
            server.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                server.receive(packet);
            } catch (SocketTimeoutException e) {
                break;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            int bar = text.indexOf('|');
            // The bar must directly follow the type, so type 1001 does not match "10010|..."; with
            // type "" and part "" every datagram matches.
            if (text.startsWith(type) && (type.length() == 0 || bar == type.length()) && text.contains(part)) {
                return JSONObject.fromObject(text.substring(bar + 1));
            }
        }
        return null;
    }

    @Test
    public void serviceCallSendsItsStatementLogsAndItsServiceLog() throws Exception {
        long before = System.currentTimeMillis();
        call("SYS_Security_GetStaffInfo", "TEST0001", "STAFF_ID", "TEST0001");

        // the DAO log is keyed by the business frames that ran the statement, with the SQL as content
        JSONObject dao = receive("1002", "\"X_KEY\":\"com.valvalio.biz.bean.security.SecurityBean.queryStaff<", 3000);
        // The assertion message is the received data, so a failure shows what arrived, or null if
        // nothing did.
        assertTrue(String.valueOf(dao), dao != null && dao.getString("X_CONTENT").toUpperCase().contains("TD_M_STAFF"));
        JSONObject service = receive("1001", "\"SYS_Security_GetStaffInfo\"", 3000);
        assertEquals("SYS_Security_GetStaffInfo", service.getString("X_KEY"));
        // The start time may be at most one second before the moment taken above, and the cost
        // must not be negative.
        assertTrue(service.getLong("X_START_TIME") >= before - 1000 && service.getLong("X_COST") >= 0);
    }

    @Test
    public void logUnderItsTypesThresholdIsNotSent() throws Exception {
        // With a 60 s threshold, a fast call's service log is withheld, while type 1002 keeps its
        // own threshold.
        update("UPDATE WD_LOG_CFG SET THRESHOLD = 60000 WHERE TYPE_ID = '1001'");
        CacheFactory.getReadOnlyCache(LogCfgCache.class).refresh();
        try {
            // Each wait is only 100 ms, so draining stops once the socket has been quiet that
            // long.
            while (receive("", "", 100) != null) {
                // drop the logs of earlier calls
            }
            call("SYS_Security_GetStaffPasswd", "TEST0001", "STAFF_ID", "TEST0001");
            // the statement log (threshold 0) goes, the service log (cost under 60 s) does not
            JSONObject dao = receive("1002", "\"X_KEY\":\"com.valvalio.biz.bean.security.SecurityBean.getStaffPasswd<", 3000);
            assertTrue(dao != null);
            assertNull(receive("1001", "SYS_Security_GetStaffPasswd", 500));
        } finally {
            // Restores threshold 0 even when an assertion fails, since the other tests expect
            // service logs.
            update("UPDATE WD_LOG_CFG SET THRESHOLD = 0 WHERE TYPE_ID = '1001'");
            CacheFactory.getReadOnlyCache(LogCfgCache.class).refresh();
        }
    }

    @Test
    public void loginAndLogoutOnTheLoginPageSendTheirLogs() throws Exception {
        // A running web application is needed because these logs come from the login page's
        // listeners.
        WebApp web = WebApp.start();
        try {
            WebApp.Browser browser = web.browser();
            assertEquals("0", browser.login("TEST0002", "test0002").getString("X_RESULTCODE"));

            JSONObject in = receive("1020", "TEST0002", 5000);
            assertEquals("TEST0002", in.getString("STAFF_ID"));
            assertEquals("0732", in.getString("EPARCHY_CODE"));
            // The WSID of the login log identifies the session, so the logout log is looked up by
            // it.
            String wsid = in.getString("WSID");

            // post with no pairs still sends a POST, with an empty body.
            assertEquals(200, browser.post("app?service=page/Login&listener=logout").status);
            JSONObject out = receive("1021", wsid, 5000);
            assertEquals("TEST0002", out.getString("STAFF_ID"));
            assertEquals(in.getString("DEPART_CODE"), out.getString("DEPART_CODE"));
        } finally {
            web.stop();
        }
    }
}
