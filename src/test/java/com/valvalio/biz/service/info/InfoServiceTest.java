/*
 * Runs the bulletin and message services between two staff, TEST0001 as writer and TEST0002 as
 * receiver. find returns the first row whose INFO_TOPIC equals the topic, or null, so results
 * holding other rows still match. Read status and deletion are checked by querying
 * TF_F_INFO_INSTANCE and TF_F_INFO directly.
 */
package com.valvalio.biz.service.info;

import static com.valvalio.biz.ServiceCalls.call;
import static com.valvalio.biz.ServiceCalls.callPage;
import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;

public class InfoServiceTest {

    private static IData find(IDataset rows, String topic) {
        for (int i = 0; i < rows.size(); i++) {
            if (topic.equals(rows.getData(i).getString("INFO_TOPIC"))) {
                return rows.getData(i);
            }
        }
        return null;
    }

    @Test
    public void bulletinToAnAreaIsListedReadAndDeletedByItsAuthor() throws Exception {
        // INFO_RECES takes an array of receivers; here it names an area, so the bulletin reaches
        // the staff of area 0732.
        call("SYS_Info_CreateBulletin", "TEST0001", "INFO_TOPIC", "区域停电'通知'", "INFO_CONTENT", "明天停电",
                "INFO_RECES", new String[] { "0732" });

        // the receiver of area 0732 finds it by a part of its topic (quoted text in the statement)
        IData bulletin = find(call("SYS_Info_QueryBulletins", "TEST0002", "INFO_TOPIC", "停电'通").getData(), "区域停电'通知'");
        assertEquals("TEST0001", bulletin.getString("INFO_AUTH"));
        String infoId = bulletin.getString("INFO_ID");
        // A fresh instance is unread, so the receiver has no instance of this bulletin with status
        // 1 yet.
        assertEquals("0", queryValue("select count(*) from TF_F_INFO_INSTANCE where INFO_ID = ? and RECE_OBJ = 'TEST0002' and INST_STATUS = '1'", infoId));

        call("SYS_Info_UpdateReadStatus", "TEST0002", "INST_ID", bulletin.getString("INST_ID"));
        // Status 1 marks the receiver's instance as read.
        assertEquals("1", queryValue("select INST_STATUS from TF_F_INFO_INSTANCE where INST_ID = ?", bulletin.getString("INST_ID")));

        try {
            call("SYS_Info_DeleteBulletins", "TEST0002", "INFO_IDS", infoId, "DELETE_DATA", "true");
            // fail throws an AssertionError, which the catch below does not take, so a delete by
            // the receiver fails the test.
            fail("only the author may delete");
        } catch (Exception e) {
            assertEquals("不允许删除", e.getMessage());
        }
        call("SYS_Info_DeleteBulletins", "TEST0001", "INFO_IDS", infoId, "DELETE_DATA", "true");
        // After the author's delete with DELETE_DATA true the bulletin row itself is gone, and
        // queryValue gives null for no row.
        assertNull(queryValue("select INFO_ID from TF_F_INFO where INFO_ID = ?", infoId));
    }

    @Test
    public void messagesArePagedAndTheUnreadListShowsThem() throws Exception {
        for (int i = 1; i <= 3; i++) {
            call("SYS_Info_CreateMessage", "TEST0001", "INFO_TOPIC", "分页消息" + i, "INFO_CONTENT", "内容",
                    "INFO_RECES", new String[] { "TEST0002" });
        }
        // Page 2 of size 2 over the three matching messages holds only the third, while
        // X_RESULTCOUNT keeps the total of 3.
        IDataOutput page = callPage("SYS_Info_QueryMessages", "TEST0002", 2, 2, "INFO_TOPIC", "分页消息");
        assertEquals(1, page.getData().size());
        assertEquals("3", page.getHead().getString("X_RESULTCOUNT"));

        IDataset unread = call("SEC_InfoMgr_QueryNoReadInfos", "TEST0002").getData();
        // The unread list is not filtered by topic, so find picks the messages out among any
        // others.
        assertTrue(find(unread, "分页消息1") != null && find(unread, "分页消息3") != null);
    }

    @Test
    public void deleteWithoutIdsIsRefused() throws Exception {
        try {
            // With no INFO_IDS the service refuses with its parameter error instead of deleting
            // nothing.
            call("SYS_Info_DeleteMessages", "TEST0001");
            fail();
        } catch (Exception e) {
            assertEquals("参数错误", e.getMessage());
        }
    }
}
