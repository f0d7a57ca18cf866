package com.valvalio.biz.process;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.service.client.ServiceFactory;

/**
 * 批处理示例：给一个地区（含下级地区）的在职员工各发一条短信。<br>
 * Example batch process. The parameters are the visit of the run (STAFF_ID: who runs it) and its
 * input (AREA_CODE, CONTENT):
 * 
 * <pre>
 * BaseProcess com.valvalio.biz.process.AreaSmsNoticeProcess STAFF_ID=TEST0001 AREA_CODE=0732 CONTENT=今晚系统维护
 * </pre>
 */
public class AreaSmsNoticeProcess extends BizProcess {

    private static final long serialVersionUID = 1L;

    @Override
    public void run(IData params) throws Exception {
        IData query = new DataMap();
        query.put("AREA_CODE", params.getString("AREA_CODE"));
        // One SMS per staff row returned for the area; when no row comes back nothing is sent.
        IDataset staffs = ServiceFactory.call("SYS_Org_QueryStaffs", createDataInput(query)).getData();
        for (int i = 0; i < staffs.size(); i++) {
            IData sms = new DataMap();
            sms.put("SERIAL_NUMBER", staffs.getData(i).getString("SERIAL_NUMBER"));
            sms.put("CONTENT", params.getString("CONTENT"));
            // Each send answers a row; the first one carries the SMS_NOTICE_ID printed for that
            // staff.
            IData sent = ServiceFactory.call("SYS_Sms_SendSms", createDataInput(sms)).getData().first();
            System.out.println(staffs.getData(i).getString("STAFF_ID") + " " + sms.getString("SERIAL_NUMBER") + " "
                    + sent.getString("SMS_NOTICE_ID"));
        }
    }
}
