/*
 * Builds one outbound SMS record and writes it to the TI_O_SMS table. sendSms takes a primary key
 * from the SmsSeqId sequence through a SmsDAO bound to the cen1 connection. It then fills a map
 * with the recipient number, the text, the current time and fixed channel and state codes, inserts
 * that map and returns the key so callers can trace the message.
 */
package com.valvalio.biz.bean.sms;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.database.dao.DAOManager;

public class SmsBean extends BizBean {
    //表映射
    public static final String SMS_TABLE = "TI_O_SMS";

    /**
     * 向TI_O_SMS短信表插入一条记录，返回短信流水号
     */
    public String sendSms(String serialNumber, String content) throws Exception {
        // 获取DAO
        SmsDAO dao = DAOManager.createDAO(SmsDAO.class, "cen1");
        // PK序列
        String smsNoticeId = dao.getSequence(SmsSeqId.class);

        // One timestamp string feeds REFER_TIME, DEAL_TIME, MONTH and DAY, so all four describe
        // the same instant.
        String systime = TimeUtil.getSysDate("yyyy-MM-dd HH:mm:ss");
        // Fixed offsets in the yyyy-MM-dd HH:mm:ss pattern: characters 5-6 are the month and 8-9
        // the day, so a value with -03-15 there gives MONTH 03 and DAY 15.
        String month = systime.substring(5, 7);
        String day = systime.substring(8, 10);

        IData data = new DataMap();
        data.put("SMS_NOTICE_ID", smsNoticeId);
        // The key's last character is the partition, so an id ending 00000123 gives 3; an empty
        // key would make substring throw.
        data.put("PARTITION_ID", smsNoticeId.substring(smsNoticeId.length() - 1));
        data.put("EPARCHY_CODE", "0731");
        data.put("BRAND_CODE", "");
        data.put("IN_MODE_CODE", "0");
        data.put("SMS_NET_TAG", "0");
        data.put("CHAN_ID", "28");
        data.put("SEND_OBJECT_CODE", "2");
        data.put("SEND_TIME_CODE", "2");
        data.put("SEND_COUNT_CODE", "1");
        data.put("RECV_OBJECT_TYPE", "00");// 发送对象类型
        data.put("RECV_OBJECT", serialNumber);// 发送对象-用户号码
        data.put("RECV_ID", "-1");// 用户标识
        data.put("SMS_TYPE_CODE", "01"); // 短信类型
        data.put("SMS_KIND_CODE", "01");// 短信业务类型
        data.put("NOTICE_CONTENT_TYPE", "0"); // 短信内容类型
        data.put("NOTICE_CONTENT", content);// 短信下发内容
        data.put("REFERED_COUNT", "0");
        data.put("FORCE_REFER_COUNT", "1");
        data.put("FORCE_OBJECT", "");
        data.put("FORCE_START_TIME", "");
        data.put("FORCE_END_TIME", "");
        data.put("SMS_PRIORITY", "1000");
        data.put("REFER_TIME", systime);
        data.put("REFER_STAFF_ID", "CONSOLE");
        data.put("REFER_DEPART_ID", "00001");
        data.put("DEAL_TIME", systime);
        data.put("DEAL_STAFFID", "CONSOLE");
        data.put("DEAL_DEPARTID", "00001");
        data.put("DEAL_STATE", "15");
        data.put("REMARK", "系统监控预警短信");
        data.put("REVC1", "");
        data.put("REVC2", "");
        data.put("REVC3", "");
        data.put("REVC4", "");
        data.put("MONTH", month);
        data.put("DAY", day);
        dao.insert(SMS_TABLE, data);
        return smsNoticeId;
    }
}
