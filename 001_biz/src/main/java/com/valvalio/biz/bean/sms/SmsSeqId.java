/*
 * Produces SMS ids from the database sequence SEQ_SMSSEND_ID. getNextval puts the current yyyyMMdd
 * day in front of the sequence value, which is left-padded with zeros to 8 digits, giving a
 * 16-character id. When the sequence yields null it returns an empty string instead.
 */
package com.valvalio.biz.bean.sms;

import com.valvalio.biz.util.TimeUtil;
import com.valvalio.database.sequence.AbstractSequence;

public class SmsSeqId extends AbstractSequence {
    private static final String SMS_SEQ = "SEQ_SMSSEND_ID";

    public SmsSeqId() {
        super(SMS_SEQ, 1000);
    }

    @Override
    public String getNextval(String connName) throws Exception {
        String nextval = nextval(connName);
        if (nextval == null) {
            return "";
        } else {
            StringBuilder strbuf = new StringBuilder();
            strbuf.append(TimeUtil.getSysDate("yyyyMMdd"));
            strbuf.append(fillChar(nextval, 8, '0'));
            nextval = strbuf.toString();
        }
        return nextval;
    }

    public String getNextval(String connName, String eparchyCode) throws Exception {
        return null;
    }

    /**
     * 补位：用指定字符在前面补足到指定长度，超长则截断
     */
    private String fillChar(String str, int len, char chr) {
        if (str == null) {
            return "";
        }

        int length = str.length();
        if (length == len) {
            return str;
        }
        if (length > len) {
            // Over-long input keeps its last len characters, so 1234567890 with len 8 becomes
            // 34567890; shorter input is padded in front, so 123 becomes 00000123.
            return str.substring(length - len);
        }
        int diff = len - length;
        char[] chs = new char[diff];
        for (int i = 0; i < diff; i++) {
            chs[i] = chr;
        }
        return new String(chs) + str;
    }
}
