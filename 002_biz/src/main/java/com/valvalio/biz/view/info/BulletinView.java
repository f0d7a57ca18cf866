package com.valvalio.biz.view.info;

import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.web.util.UBBUtil;

import org.apache.tapestry.IRequestCycle;

public abstract class BulletinView extends BizPage {
    
    public abstract void setInfo(IData info);

    public void queryBulletin(IRequestCycle cycle) throws Exception {
        IData param = this.getData();
        IDataOutput output = ServiceFactory.call("SYS_Info_QueryBulletin", this.createDataInput(param));
        IData info = output.getData().first();
        if (info != null) {
            String content = info.getString("INFO_CONTENT", "");
            content = UBBUtil.UBBDecoder.decode(content);
            content = content.replaceAll("\\n", "<br />");
            info.put("INFO_CONTENT", content);
            if ("0".equals(info.getString("INST_STATUS"))) {
                param.put("INST_ID", info.getString("INST_ID"));
                ServiceFactory.call("SYS_Info_UpdateReadStatus", this.createDataInput(param));
            }
        }
        this.setInfo(info);
    }

}
