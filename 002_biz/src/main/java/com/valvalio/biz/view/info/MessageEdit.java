package com.valvalio.biz.view.info;

import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.Utility;
import com.valvalio.service.client.ServiceFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class MessageEdit extends BizPage {
    
    public abstract void setInfo(IData info);

    public void queryMessage(IRequestCycle cycle) throws Exception {
        IData param = this.getData();
        IDataOutput output = ServiceFactory.call("SYS_Info_QueryMessage", this.createDataInput(param));
        IData info = output.getData().first();
        if (info != null && "REPLY".equals(param.getString("MODE"))) {
            info.put("INFO_TOPIC", "RE:" + info.getString("INFO_TOPIC"));
        }
        this.setInfo(info);
    }

    @SuppressWarnings("unchecked")
    public void updateMessage(IRequestCycle cycle) throws Exception {
        String topic = this.getParameter("INFO_TOPIC");
        String recesStr = this.getParameter("INFO_RECES");
        String content = this.getParameter("INFO_CONTENT");
        if (topic == null || "".equals(topic)) {
            Utility.error("消息主题不能为空！");
        }
        if (recesStr == null || "".equals(recesStr)) {
            Utility.error("接收人员不能为空！");
        }
        if (content == null || "".equals(content)) {
            Utility.error("消息内容不能为空！");
        }
        String[] reces = recesStr.split(",");
        IData param = new DataMap();
        param.put("INFO_TOPIC", topic);
        param.put("INFO_CONTENT", content);
        param.put("INFO_RECES", reces);
        param.put("INFO_STATUS", "0");
        ServiceFactory.call("SYS_Info_CreateMessage", this.createDataInput(param));
    }

}
