/*
 * Sends one text message. sendSms requires a non-empty SERIAL_NUMBER and CONTENT and throws a
 * plain Exception for the first one missing. It then hands both to SmsBean and returns the
 * resulting notice id in a single-row dataset under SMS_NOTICE_ID.
 */
package com.valvalio.biz.service.sms;

import com.valvalio.biz.bean.sms.SmsBean;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

public class SmsService extends BaseService {
	
	private static final long serialVersionUID = 1;
	
    public IDataset sendSms(IData map) throws Exception {        
        SmsBean bean = BeanManager.createBean(SmsBean.class);
        
        String serialNumber = map.getString("SERIAL_NUMBER");
        
        // The number is checked before the content, so a request missing both reports only the
        // number.
        if (null == serialNumber || serialNumber.length() <= 0) {
        	throw new Exception("手机号码不能为空!");
        }
                
        String content = map.getString("CONTENT");
        
        if (null == content || content.length() <= 0) {
        	throw new Exception("短信内容不能为空!");
        }
        
        String smsNoticeId = bean.sendSms(serialNumber, content);
        
        IData data = new DataMap();
        data.put("SMS_NOTICE_ID", smsNoticeId);
        
        IDataset ds = new DatasetList();
        ds.add(data);
        
        return ds;
    }
}
