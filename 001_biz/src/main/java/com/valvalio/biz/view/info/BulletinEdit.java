/*
 * Creates a bulletin from form parameters, but only when the visitor holds the bulletin-edit
 * privilege. Topic, receivers and content are each checked for null or empty, and the content is
 * filtered. The receivers are split into an array, and the record goes to the bulletin-creation
 * service with a not-deleted status.
 */
package com.valvalio.biz.view.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.util.InfoUtil;
import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.util.Utility;
import com.valvalio.service.client.ServiceFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class BulletinEdit extends BizPage {

	public void updateBulletin(IRequestCycle cycle) throws Exception {
		if (hasPriv(BizConstants.INFO.PRIV_BULLETIN_EDIT)) {
			// INFO_TOPIC 主题
			String INFO_TOPIC = getParameter("INFO_TOPIC");
			// INFO_RECES 发布地址,多个地址","隔开
			String INFO_RECES = getParameter("INFO_RECES");
			// INFO_CONTENT 信息内容
			String INFO_CONTENT = getParameter("INFO_CONTENT");
			String END_TIME = getParameter("END_TIME");

			if (INFO_TOPIC == null || "".equals(INFO_TOPIC)) {
				Utility.error("公告主题不能为空！");
			}
			if (INFO_RECES == null || "".equals(INFO_RECES)) {
				Utility.error("发布区域不能为空！");
			}
			if (INFO_CONTENT == null || "".equals(INFO_CONTENT)) {
				Utility.error("公告内容不能为空！");
			}

			// Filtering runs before the data map is built, so the service only receives filtered
			// content.
			INFO_CONTENT = InfoUtil.filterIllegalChar(INFO_CONTENT);
			// For example, "a,b" becomes {"a","b"}, and the service receives the array instead of
			// the raw string.
			String[] recesArray = INFO_RECES.split(",");

			IData data = new DataMap();
			data.put("INFO_TOPIC", INFO_TOPIC);
			data.put("INFO_CONTENT", INFO_CONTENT);
			data.put("INFO_RECES", recesArray);
			// INFO_STATUS 消息状态
			data.put("INFO_STATUS", BizConstants.INFO.INFO_STATUS_NODELETE);
			// END_TIME is passed on without any check, so it can be null.
			data.put("END_TIME", END_TIME);

			ServiceFactory.call("SYS_Info_CreateBulletin", createDataInput(data));
		} else {
			Utility.error("对不起，你没有权限进行该操作！");
		}
	}
}
