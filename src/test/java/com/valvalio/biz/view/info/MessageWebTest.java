/*
 * Tests staff messages end to end on one WebApp for the class, using the login and row helpers of
 * BulletinWebTest. In the first test, TEST0001 sends to TEST0002. The receiver lists and opens the
 * message, which marks it read, and replies through a prefilled form; only the writer can then
 * delete it. The second test shows that another staff is refused the view and the reply form even
 * when the request names the writer as STAFF_ID. It also shows that a reply to an unknown id
 * renders an empty form.
 */
package com.valvalio.biz.view.info;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvalio.biz.view.WebApp;

/** W4: messages through the pages info.MessageEdit, info.MessageList and info.MessageView. */
public class MessageWebTest {

    private static final String LIST = "app?service=page/info.MessageList&listener=queryMessages";

    private static final String SEND = "app?service=page/info.MessageEdit&listener=updateMessage";

    private static final String DELETE = "app?service=page/info.MessageList&listener=deleteMessages";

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
    public void messageIsWrittenReadRepliedToAndDeletedByItsWriter() throws Exception {
        WebApp.Browser writer = BulletinWebTest.loggedIn(app, "TEST0001", "test0001");
        // An empty topic is rejected with its own message before anything is saved.
        assertEquals("消息主题不能为空！", writer.post(SEND, "ajax", "true", "INFO_TOPIC", "", "INFO_RECES", "TEST0002",
                "INFO_CONTENT", "x").context().getString("X_RESULTINFO"));
        // The content mixes allowed markup (<b>) with a <script> tag to test how the view renders
        // each.
        assertEquals("0", writer.post(SEND, "ajax", "true", "INFO_TOPIC", "W4午餐", "INFO_RECES", "TEST0002",
                "INFO_CONTENT", "中午<b>一起</b>吃饭？<script>x()</script>").context().getString("X_RESULTCODE"));

        WebApp.Browser receiver = BulletinWebTest.loggedIn(app, "TEST0002", "test0002");
        String rows = BulletinWebTest.rows(receiver.post(LIST, "cond_INFO_TOPIC", "W4午餐"));
        assertTrue(rows, rows.matches("\\d+ W4午餐"));
        String infoId = rows.split(" ")[0];
        String view = receiver.get("app?service=page/info.MessageView&listener=queryMessage&INFO_ID=" + infoId).text();
        // The view keeps <b> as markup but escapes the script tags.
        assertTrue(view, view.contains("中午<b>一起</b>吃饭？&lt;script&gt;x()&lt;/script&gt;"));
        // The query has no receiver filter, which works here because this message has a single
        // receiver and so a single instance row.
        assertEquals("1", queryValue("select INST_STATUS from TF_F_INFO_INSTANCE where INFO_ID = ?", infoId));

        // MODE=REPLY prefills the receiver with the original writer and prefixes the topic with
        // "RE:".
        String reply = receiver.get("app?service=page/info.MessageEdit&listener=queryMessage&MODE=REPLY&INFO_ID=" + infoId).text();
        assertTrue(reply, reply.contains("name=\"INFO_RECES\" id=\"INFO_RECES\" size=\"40\" type=\"text\" value=\"TEST0001\""));
        assertTrue(reply, reply.contains("value=\"RE:W4午餐\""));
        assertEquals("0", receiver.post(SEND, "ajax", "true", "INFO_TOPIC", "RE:W4午餐", "INFO_RECES", "TEST0001",
                "INFO_CONTENT", "好").context().getString("X_RESULTCODE"));
        // The topic condition matches by part, so both "W4午餐" and "RE:W4午餐" qualify. Exactly one
        // row, the reply, comes back, so the writer's list does not show the message the writer
        // sent.
        assertTrue(BulletinWebTest.rows(writer.post(LIST, "cond_INFO_TOPIC", "W4午餐")).matches("\\d+ RE:W4午餐"));

        // only the writer may delete a message
        assertEquals("不允许删除", receiver.post(DELETE, "ajax", "true", "INFO_IDS", infoId).context().getString("X_RESULTINFO"));
        assertEquals("0", writer.post(DELETE, "ajax", "true", "INFO_IDS", infoId).context().getString("X_RESULTCODE"));
        // After the writer's delete, the receiver's list is empty, which rows gives as "".
        assertEquals("", BulletinWebTest.rows(receiver.post(LIST, "cond_INFO_TOPIC", "W4午餐")));
    }

    @Test
    public void othersMessagesAreNotShownAndAMissingOneGivesAnEmptyReply() throws Exception {
        WebApp.Browser writer = BulletinWebTest.loggedIn(app, "TEST0001", "test0001");
        writer.post(SEND, "ajax", "true", "INFO_TOPIC", "W4备忘", "INFO_RECES", "TEST0001", "INFO_CONTENT", "x");
        // The topic "W4备忘" appears nowhere else in these tests, so the lookup by topic finds this
        // message.
        String infoId = queryValue("select INFO_ID from TF_F_INFO where INFO_TOPIC = 'W4备忘'");
        // TEST0001's message is not shown to TEST0002, whatever STAFF_ID the request names
        WebApp.Browser reader = BulletinWebTest.loggedIn(app, "TEST0002", "test0002");
        assertEquals("对不起，您没有权限查看该消息！", reader.post("app?service=page/info.MessageView&listener=queryMessage",
                "ajax", "true", "INFO_ID", infoId, "STAFF_ID", "TEST0001").context().getString("X_RESULTINFO"));
        assertEquals("对不起，您没有权限查看该消息！", reader.post("app?service=page/info.MessageEdit&listener=queryMessage",
                "ajax", "true", "MODE", "REPLY", "INFO_ID", infoId, "STAFF_ID", "TEST0001").context().getString("X_RESULTINFO"));
        // INFO_ID 9999 is taken to be unused. The reply form must still render normally rather
        // than fail.
        WebApp.Answer reply = reader.get("app?service=page/info.MessageEdit&listener=queryMessage&MODE=REPLY&INFO_ID=9999");
        assertEquals(200, reply.status);
        // The topic input ends right after its type attribute, so it carries no value.
        assertTrue(reply.body, reply.body.contains("name=\"INFO_TOPIC\" id=\"INFO_TOPIC\" size=\"60\" type=\"text\">"));
    }
}
