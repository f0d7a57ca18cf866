/*
 * Shows one message. It fetches the message by the page data and refuses it when it is addressed
 * to another staff member. It then restores the stored HTML content and marks an unread instance
 * as read by its INST_ID.
 */
package com.valvalio.biz.view.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.util.Utility;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.web.util.BaseUtil;

import org.apache.tapestry.IRequestCycle;

public abstract class MessageView extends BizPage {

	public abstract void setInfo(IData info);

	public void queryMessage(IRequestCycle cycle) throws Exception {

		IData data = getData();

		IDataOutput output = ServiceFactory.call("SYS_Info_QueryMessage", createDataInput(data));

		IData info = output.getData().first();
		if (info != null) {
			if (BizConstants.INFO.RECE_OBJ_TYPE_STAFF.equals(info.getString("RECE_OBJ_TYPE")) && !info.getString("RECE_OBJ", "").equals(getVisit().getStaffId())) {
				Utility.error("对不起，您没有权限查看该消息！");
				return;
			}
			// The content goes through BaseUtil.restoreSafeHtml before display, while bulletins
			// use UBB decoding instead.
			info.put("INFO_CONTENT", BaseUtil.restoreSafeHtml(info.getString("INFO_CONTENT")));
			if (BizConstants.INFO.INFO_INST_STATUS_NOREAD.equals(info.getString("INST_STATUS"))) {
				// The request data is reused with INST_ID added, the same way the bulletin view
				// marks an item as read.
				data.put("INST_ID", info.getString("INST_ID"));
				ServiceFactory.call("SYS_Info_UpdateReadStatus", createDataInput(data));
			}
		}

		setInfo(info);
	}

}
