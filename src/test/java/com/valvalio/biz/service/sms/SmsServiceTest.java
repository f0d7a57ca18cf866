/*
 * Sends short messages through the SYS_Sms_SendSms service as TEST0001 and reads TI_O_SMS directly
 * to check the returned notice id and the row stored under it. Both tests send through the same
 * helper. The second test restarts the shared sequence SEQ_SMSSEND_ID, so the ids it gets depend
 * on that restart.
 */
package com.valvalio.biz.service.sms;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.firstValue;
import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class SmsServiceTest {

    /**
     * Returns the SMS_NOTICE_ID of the first row of the service's answer; a rejected send reaches
     * the caller as an exception.
     */
    private static String send(String serialNumber, String content) throws Exception {
        return firstValue(call("SYS_Sms_SendSms", "TEST0001", "SERIAL_NUMBER", serialNumber, "CONTENT", content), "SMS_NOTICE_ID");
    }

    @Test
    public void aMessageIsQueuedForSending() throws Exception {
        String id = send("13800000002", "系统将于今晚维护");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The id is sixteen characters, its first eight being today's date as yyyyMMdd, and its
        // last character is the row's PARTITION_ID.
        assertEquals(16, id.length());
        assertEquals(today, id.substring(0, 8));
        assertEquals("13800000002", queryValue("select RECV_OBJECT from TI_O_SMS where SMS_NOTICE_ID = ?", id));
        assertEquals("系统将于今晚维护", queryValue("select NOTICE_CONTENT from TI_O_SMS where SMS_NOTICE_ID = ?", id));
        assertEquals(id.substring(15), queryValue("select PARTITION_ID from TI_O_SMS where SMS_NOTICE_ID = ?", id));

        try {
            send("13800000002", "");
            fail("empty content sent");
        } catch (Exception e) {
            assertEquals("短信内容不能为空!", e.getMessage());
        }
    }

    @Test
    public void noticeIdsStayDistinctOnceTheSequencePassesEightDigits() throws Exception {
        update("alter sequence SEQ_SMSSEND_ID restart with 123456781");
        String first = send("13800000001", "第一条");
        String second = send("13800000001", "第二条");
        assertNotEquals(first, second);
        // Example: after the restart the first send takes 123456781 and the second 123456782, and
        // the last seven characters of the second id are 3456782.
        assertEquals("3456782", second.substring(9));
    }
}
