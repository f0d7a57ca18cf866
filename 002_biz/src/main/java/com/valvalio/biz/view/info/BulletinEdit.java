package com.valvalio.biz.view.info;

import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.Utility;
import com.valvalio.service.client.ServiceFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class BulletinEdit extends BizPage {

    @SuppressWarnings("unchecked")
    public void updateBulletin(IRequestCycle cycle) throws Exception {
        if (this.hasPriv("BULLETIN_EDIT")) {
            String topic = this.getParameter("INFO_TOPIC");
            String recesStr = this.getParameter("INFO_RECES");
            String content = this.getParameter("INFO_CONTENT");
            String endtime = this.getParameter("END_TIME");
            if (topic == null || "".equals(topic)) {
                Utility.error("公告主题不能为空！");
            }
            if (recesStr == null || "".equals(recesStr)) {
                Utility.error("发布区域不能为空！");
            }
            if (content == null || "".equals(content)) {
                Utility.error("公告内容不能为空！");
            }
            String[] reces = recesStr.split(",");
            IData param = new DataMap();
            param.put("INFO_TOPIC", topic);
            param.put("INFO_CONTENT", content);
            param.put("INFO_RECES", reces);
            param.put("INFO_STATUS", "0");
            param.put("END_TIME", endtime);
            ServiceFactory.call("SYS_Info_CreateBulletin", this.createDataInput(param));
        }
        else {
            Utility.error("对不起，你没有权限进行该操作！");
        }
    }

}
