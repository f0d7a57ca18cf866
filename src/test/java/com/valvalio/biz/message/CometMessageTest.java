/*
 * Starts the comet server with the project's pipeline factory on a free loopback port and repoints
 * the default message group at it, so that MessageFactory pushes reach this server. Each test
 * opens raw-socket long polls (Poll) before it sends anything. It then raises notices through
 * service calls, MessageFactory.sendMessage or a direct /push post, and checks which polls get
 * which reply. The helpers build the message maps, unwrap the JSON reply of a poll and make plain
 * HTTP calls. The server address from msg.xml is saved before the tests run and put back after
 * them.
 */
package com.valvalio.biz.message;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.message.server.comet.BizCometServerPipelineFactory;
import com.valvalio.biz.message.xmlconfig.MessageGroup;
import com.valvalio.biz.message.xmlconfig.MessageXml;
import com.valvalio.message.server.comet.CometServer;

/**
 * M1: the comet server (stand-in main with the project's pipeline factory) on a free loopback port;
 * browsers long-poll /message, MessageFactory pushes to /push.
 */
public class CometMessageTest {

    /**
     * Free port picked once in startServer; the HTTP helpers and every Poll connect to it.
     */
    private static int port;
    /**
     * Cluster address as loaded from msg.xml, kept so restoreAddress can put it back after the
     * class.
     */
    private static TreeSet<String> shippedAddress;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding port 0 lets the OS choose a free port; the probe is closed at once so the server
        // can bind the same number.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        // The thread only prints an exception from CometServer.main, so a server that fails to
        // start shows up as the connect loop below giving up.
        Thread server = new Thread("comet-server") {
            @Override
            public void run() {
                try {
                    CometServer.main(new String[] { BizCometServerPipelineFactory.class.getName(), String.valueOf(port) });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A daemon thread lets the JVM exit at the end of the run without stopping the server.
        server.setDaemon(true);
        server.start();
        // Tries to connect every 50 ms until one succeeds; once 10 seconds have passed, the last
        // connect failure is rethrown and the class fails to start.
        for (long end = System.currentTimeMillis() + 10000;;) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // MessageXml reads msg.xml (127.0.0.1:8090) from the classpath once, when MessageFactory is
        // first used; the loaded default group is then pointed at the test server.
        MessageFactory.getDefaultAccess();
        // Only the group object in memory is changed, not msg.xml, so restoreAddress can undo it
        // with the saved set.
        MessageGroup group = MessageXml.getDefaultGroup();
        shippedAddress = group.getClusterAddress();
        // A single-entry set makes this test server the only address the group pushes to.
        group.setClusterAddress(new TreeSet<String>(Collections.singleton("127.0.0.1:" + port)));
    }

    @AfterClass
    public static void restoreAddress() {
        MessageXml.getDefaultGroup().setClusterAddress(shippedAddress);
    }

    @Test
    public void noticesReachTheSessionsTheyAreFor() throws Exception {
        // Both polls are open before any notice is sent. Only TEST0002, the receiver's staff, is
        // named in INFO_RECES.
        Poll receiver = new Poll("job-2", "TEST0002", "0732");
        Poll other = new Poll("job-1", "TEST0001", "0731");
        call("SYS_Info_CreateMessage", "TEST0001", "INFO_TOPIC", "推送到浏览器", "INFO_CONTENT", "内容",
                "INFO_RECES", new String[] { "TEST0002" });
        // The service generates the id, so the test reads it back by its unique topic to build the
        // expected content.
        String infoId = queryValue("select INFO_ID from TF_F_INFO where INFO_TOPIC = ?", "推送到浏览器");
        assertEquals(content("TYPE", "001", "TOPIC", "推送到浏览器", "INFO_ID", infoId), data(receiver.reply(10000)));

        // an import/export result goes by session id alone; it is the first thing the other staff gets
        MessageFactory.sendMessage(message("SESSION_ID", "job-1", "CONTENT", content("TYPE", "005", "STATUS", "ok")));
        assertEquals(content("TYPE", "005", "STATUS", "ok"), data(other.reply(10000)));

        // after /disconnect, a notice for the session is no longer held for its next poll
        assertEquals("{\"code\":1,\"msg\":\"disconnected\"}", http("GET", "/disconnect?sessionId=job-2", null));
        // post asserts a code-1 reply, so the push is accepted even though the session has just
        // disconnected.
        post("sessionId=job-2", "{\"TYPE\":\"001\",\"TOPIC\":\"gone\"}");
        // A fresh poll for the same session: its first reply must be the 004 notice sent after it,
        // not the 001 notice posted while the session was disconnected.
        Poll again = new Poll("job-2", "TEST0002", "0732");
        MessageFactory.sendMessage(message("SESSION_ID", "job-2", "CONTENT", content("TYPE", "004", "STATUS", "ok")));
        assertTrue(again.reply(10000).contains("\"TYPE\":\"004\""));
    }

    @Test
    public void staffListsAreasAndAllStaffReachTheirSessions() throws Exception {
        // c stays open across the first send; R3 is not in "R1,R2", so m1 must not answer it.
        Poll a = new Poll("route-a", "R1", "E1");
        Poll b = new Poll("route-b", "R2", "E2");
        Poll c = new Poll("route-c", "R3", "E1");
        MessageFactory.sendMessage(message("STAFF_ID", "R1,R2", "CONTENT", content("TOPIC", "m1")));
        assertTrue(a.reply(10000).contains("m1"));
        assertTrue(b.reply(10000).contains("m1"));

        // Each earlier reply was read to end of stream, so a and b are reopened to wait for the
        // next message.
        a = new Poll("route-a", "R1", "E1");
        b = new Poll("route-b", "R2", "E2");
        MessageFactory.sendMessage(message("EPARCHY_CODE", "E1", "CONTENT", content("TOPIC", "m2")));
        assertTrue(a.reply(10000).contains("m2"));
        // c's first reply carries m2, which shows that m1 never reached it.
        assertTrue(c.reply(10000).contains("m2")); // not m1: R3 was not in the list

        // b is not reopened: its poll from the second round is still waiting, because m2 went to
        // area E1 only.
        a = new Poll("route-a", "R1", "E1");
        c = new Poll("route-c", "R3", "E1");
        MessageFactory.sendMessage(message("STAFF_ID", "_ALL_STAFF", "CONTENT", content("TOPIC", "m3")));
        assertTrue(a.reply(10000).contains("m3"));
        assertTrue(b.reply(10000).contains("m3")); // not m2: E2 is another area
        assertTrue(c.reply(10000).contains("m3"));
    }

    @Test
    public void forceLogoutGoesToTheNamedSessionNotToTheStaffsOthers() throws Exception {
        Poll named = new Poll("logout-1", "R4", "E4");
        // A second session of the same staff R4. The force logout names only logout-1, so the
        // sibling's first reply must be the later staff message.
        Poll sibling = new Poll("logout-2", "R4", "E4");
        call("SYS_Security_SendForceLogoutMessage", "TEST0001", "SESSION_ID", "logout-1", "STAFF_ID", "R4");
        assertTrue(named.reply(10000).contains("\"TYPE\":\"051\""));

        MessageFactory.sendMessage(message("STAFF_ID", "R4", "CONTENT", content("TOPIC", "later")));
        assertTrue(sibling.reply(10000).contains("later"));
    }

    @Test
    public void requestsWithoutStaffOrContentAreRefused() throws Exception {
        // A poll without staffId and a /push without content are both answered with code -1 and a
        // reason. A GET on /push only reports that the server is up.
        assertEquals("{\"code\":-1,\"msg\":\"staffId is null\"}", http("GET", "/message?sessionId=bad-1&eparchyCode=E5", null));
        assertEquals("{\"code\":-1,\"msg\":\"data not found\"}", http("POST", "/push", "staffId=R5"));
        assertEquals("comet server is running", http("GET", "/push", null));
    }

    /**
     * Pairs consecutive arguments as key and value; an odd trailing argument is dropped because
     * the loop needs i + 1 in range, e.g. ("TYPE", "001", "X") gives {TYPE=001}.
     */
    private static Map<String, Object> content(String... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The message of a long-poll reply {@code {"code":2,"msg":"ok","data":{...}}}. */
    private static Map<?, ?> data(String reply) {
        // A null reply means the poll timed out; failing here names the cause instead of a
        // NullPointerException in fromObject.
        assertTrue("no notice arrived", reply != null);
        JSONObject json = JSONObject.fromObject(reply);
        // Code 2 marks a delivered notice. The whole reply is the failure message, so a wrong code
        // shows what came back.
        assertEquals(reply, 2, json.getInt("code"));
        // The data object is copied into a HashMap so it can be compared by entries with the maps
        // that content builds.
        return new HashMap<Object, Object>(json.getJSONObject("data"));
    }

    /**
     * Builds an addressing field (SESSION_ID, STAFF_ID or EPARCHY_CODE) next to the nested CONTENT
     * map that the server delivers.
     */
    private static Map<String, Object> message(String k1, String v1, String k2, Map<String, Object> v2) {
        Map<String, Object> map = content(k1, v1);
        map.put(k2, v2);
        return map;
    }

    private static void post(String fields, String json) throws Exception {
        // Only the JSON is URL-encoded; the fields are sent as given, so callers pass them already
        // form-safe.
        String reply = http("POST", "/push", fields + "&content=" + URLEncoder.encode(json, "UTF-8"));
        // Code 1 is the acceptance reply of /push; the reply text is the failure message.
        assertTrue(reply, reply.startsWith("{\"code\":1,"));
    }

    /**
     * A 10-second read timeout bounds each call. HttpURLConnection throws on an error status, so
     * callers only ever see the body of a successful answer.
     */
    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod(method);
        conn.setReadTimeout(10000);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return read(conn.getInputStream(), new ByteArrayOutputStream());
    }

    /**
     * Reads until end of stream and closes it, then decodes everything buf holds as UTF-8,
     * including bytes that were already in buf before the call.
     */
    private static String read(InputStream in, ByteArrayOutputStream buf) throws Exception {
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1;) {
            buf.write(b, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), "UTF-8");
    }

    /** A browser's long-poll: the request is sent at once, the reply read later. */
    private static final class Poll {
        private final Socket socket;
        /**
         * Lives as long as the Poll, so bytes read before a timeout stay buffered.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        /**
         * The raw GET is written and flushed in the constructor, so the request is already with
         * the server before the test sends a notice. The ids go into the query unencoded.
         */
        Poll(String sessionId, String staffId, String eparchyCode) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.getOutputStream().write(("GET /message?sessionId=" + sessionId + "&staffId=" + staffId + "&eparchyCode="
                    + eparchyCode + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
            socket.getOutputStream().flush();
        }

        /** The body of the reply, or null when none came within {@code millis}. */
        String reply(int millis) throws Exception {
            // The timeout bounds each blocking read. read stops only at end of stream, so a reply
            // returns once the server closes the connection.
            socket.setSoTimeout(millis);
            try {
                String response = read(socket.getInputStream(), received);
                // Everything after the first CRLF CRLF, the end of the headers, is returned as the
                // body.
                return response.substring(response.indexOf("\r\n\r\n") + 4);
            } catch (SocketTimeoutException e) {
                return null;
            }
        }
    }
}
