package com.valvalio.biz.view.info;

import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.client.ServiceFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class MessageView extends BizPage {
    
    public abstract void setInfo(IData info);

    public void queryMessage(IRequestCycle cycle) throws Exception {
        IData param = this.getData();
        IDataOutput output = ServiceFactory.call("SYS_Info_QueryMessage", this.createDataInput(param));
        IData info = output.getData().first();
        if (info != null && "0".equals(info.getString("INST_STATUS"))) {
            param.put("INST_ID", info.getString("INST_ID"));
            ServiceFactory.call("SYS_Info_UpdateReadStatus", this.createDataInput(param));
        }
        this.setInfo(info);
    }

}
