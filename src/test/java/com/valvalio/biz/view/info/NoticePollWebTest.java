/*
 * Tests the Ajax poll that reports a staff's unread notices. A message is sent to TEST0002, who
 * then polls and gets back JSON with a "context" result and a "data" part. The data part holds the
 * staff's id and area, the comet server address and the MSGS list. After the reader opens the
 * message, a second poll no longer lists it, while the seeded bulletin stays unread.
 */
package com.valvalio.biz.view.info;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.view.WebApp;

/** W5: the unread notices poll (info.MessageHandler, listener loadMessage, Ajax). */
public class NoticePollWebTest {

    private static final String POLL = "app?service=page/info.MessageHandler&listener=loadMessage";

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
     * Flattens MSGS into "TYPE TOPIC;" pairs, for example "001 W5提醒;002 系统上线公告;". The checks can
     * then use plain contains on the result.
     */
    private static String notices(JSONObject data) {
        StringBuilder text = new StringBuilder();
        JSONArray msgs = data.getJSONArray("MSGS");
        for (int i = 0; i < msgs.size(); i++) {
            JSONObject msg = msgs.getJSONObject(i);
            text.append(msg.getString("TYPE")).append(' ').append(msg.getString("TOPIC")).append(';');
        }
        return text.toString();
    }

    @Test
    public void pollAnswersTheUnreadBulletinsAndMessagesAsJson() throws Exception {
        WebApp.Browser writer = BulletinWebTest.loggedIn(app, "TEST0001", "test0001");
        writer.post("app?service=page/info.MessageEdit&listener=updateMessage", "ajax", "true", "INFO_TOPIC", "W5提醒",
                "INFO_RECES", "TEST0002", "INFO_CONTENT", "x");

        WebApp.Browser reader = BulletinWebTest.loggedIn(app, "TEST0002", "test0002");
        // The whole body is parsed here, not just the context, because the notices are in "data".
        JSONObject answer = JSONObject.fromObject(reader.post(POLL, "ajax", "true").body);
        assertEquals("0", answer.getJSONObject("context").getString("X_RESULTCODE"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("TEST0002", data.getString("STAFF_ID"));
        assertEquals("0732", data.getString("STAFF_EPARCHY_CODE"));
        assertEquals("127.0.0.1:8090", data.getString("COMET_SERVER_ADDR"));
        String unread = notices(data);
        // The new message arrives with type 001 and the seeded bulletin with type 002.
        assertTrue(unread, unread.contains("001 W5提醒;") && unread.contains("002 系统上线公告;"));

        String infoId = queryValue("select INFO_ID from TF_F_INFO where INFO_TOPIC = 'W5提醒'");
        // Opening the view marks the message read, which removes it from the next poll.
        reader.get("app?service=page/info.MessageView&listener=queryMessage&INFO_ID=" + infoId);
        unread = notices(JSONObject.fromObject(reader.post(POLL, "ajax", "true").body).getJSONObject("data"));
        assertTrue(unread, !unread.contains("W5提醒") && unread.contains("002 系统上线公告;"));
    }
}
