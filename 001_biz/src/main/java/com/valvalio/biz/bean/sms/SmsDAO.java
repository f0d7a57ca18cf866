/*
 * Inserts one row into TI_O_SMS from a map of column values bound by name. sendSms assembles the
 * statement as a column list followed by a matching list of :NAME placeholders. It passes the text
 * and the map to the inherited executeUpdate and returns its int result.
 */
package com.valvalio.biz.bean.sms;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;

public class SmsDAO extends BizDAO {
    public int sendSms(IData param) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Column order here must match the placeholder order below position by position, so adding
        // or moving a column means editing both lists together.
        sb.append("insert into TI_O_SMS (");
        sb.append("REFER_STAFF_ID,");
        sb.append("IN_MODE_CODE,");
        sb.append("REVC4,");
        sb.append("SMS_TYPE_CODE,");
        sb.append("REMARK,");
        sb.append("REVC1,");
        sb.append("REVC2,");
        sb.append("REVC3,");
        sb.append("SMS_NET_TAG,");
        sb.append("SMS_KIND_CODE,");
        sb.append("NOTICE_CONTENT,");
        sb.append("REFER_DEPART_ID,");
        sb.append("DAY,");
        sb.append("PARTITION_ID,");
        sb.append("SEND_OBJECT_CODE,");
        sb.append("DEAL_DEPARTID,");
        sb.append("MONTH,");
        sb.append("FORCE_START_TIME,");
        sb.append("CHAN_ID,");
        sb.append("RECV_OBJECT,");
        sb.append("FORCE_OBJECT,");
        sb.append("NOTICE_CONTENT_TYPE,");
        sb.append("REFERED_COUNT,");
        sb.append("SEND_COUNT_CODE,");
        sb.append("EPARCHY_CODE,");
        sb.append("RECV_ID,");
        sb.append("DEAL_STATE,");
        sb.append("SEND_TIME_CODE,");
        sb.append("RECV_OBJECT_TYPE,");
        sb.append("SMS_PRIORITY,");
        sb.append("SMS_NOTICE_ID,");
        sb.append("BRAND_CODE,");
        sb.append("DEAL_STAFFID,");
        sb.append("FORCE_END_TIME,");
        sb.append("FORCE_REFER_COUNT,");
        sb.append("REFER_TIME,");
        sb.append("DEAL_TIME");
        // Each placeholder is named after the key of param that supplies it, such as :RECV_OBJECT
        // for the recipient number.
        sb.append(") values (");
        sb.append(":REFER_STAFF_ID,");
        sb.append(":IN_MODE_CODE,");
        sb.append(":REVC4,");
        sb.append(":SMS_TYPE_CODE,");
        sb.append(":REMARK,");
        sb.append(":REVC1,");
        sb.append(":REVC2,");
        sb.append(":REVC3,");
        sb.append(":SMS_NET_TAG,");
        sb.append(":SMS_KIND_CODE,");
        sb.append(":NOTICE_CONTENT,");
        sb.append(":REFER_DEPART_ID,");
        sb.append(":DAY,");
        sb.append(":PARTITION_ID,");
        sb.append(":SEND_OBJECT_CODE,");
        sb.append(":DEAL_DEPARTID,");
        sb.append(":MONTH,");
        sb.append(":FORCE_START_TIME,");
        sb.append(":CHAN_ID,");
        sb.append(":RECV_OBJECT,");
        sb.append(":FORCE_OBJECT,");
        sb.append(":NOTICE_CONTENT_TYPE,");
        sb.append(":REFERED_COUNT,");
        sb.append(":SEND_COUNT_CODE,");
        sb.append(":EPARCHY_CODE,");
        sb.append(":RECV_ID,");
        sb.append(":DEAL_STATE,");
        sb.append(":SEND_TIME_CODE,");
        sb.append(":RECV_OBJECT_TYPE,");
        sb.append(":SMS_PRIORITY,");
        sb.append(":SMS_NOTICE_ID,");
        sb.append(":BRAND_CODE,");
        sb.append(":DEAL_STAFFID,");
        sb.append(":FORCE_END_TIME,");
        sb.append(":FORCE_REFER_COUNT,");
        // Only the two time columns are wrapped in to_date with a yyyy-MM-dd mask, so these two
        // parameters are passed as text and converted by the database.
        sb.append("to_date(:REFER_TIME, 'yyyy-MM-dd'),");
        sb.append("to_date(:DEAL_TIME, 'yyyy-MM-dd')");
        sb.append(")");

        // The count reported by executeUpdate is returned as is; nothing here checks it.
        return executeUpdate(sb.toString(), param);
    }
}
