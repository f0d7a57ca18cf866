/*
 * Loads a message for viewing or replying, and sends new messages. queryMessage fetches by the
 * page data, checks the receiver against the current staff, and in REPLY mode puts "RE:" in front
 * of the topic. updateMessage validates the form, filters the content and splits the receivers. It
 * then calls the message-creation service with a not-deleted status. Unlike bulletin editing,
 * sending a message has no privilege check.
 */
package com.valvalio.biz.view.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.util.InfoUtil;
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
		IData data = getData();

		IDataOutput output = ServiceFactory.call("SYS_Info_QueryMessage", createDataInput(data));

		// Only the first returned row is used; it is null when the service finds nothing, and both
		// checks below guard against that.
		IData info = output.getData().first();
		if (info != null && BizConstants.INFO.RECE_OBJ_TYPE_STAFF.equals(info.getString("RECE_OBJ_TYPE")) && !info.getString("RECE_OBJ", "").equals(getVisit().getStaffId())) {
			Utility.error("对不起，您没有权限查看该消息！");
		}
		// For example, the topic "Meeting" becomes "RE:Meeting" when MODE is REPLY.
		if (info != null && "REPLY".equals(data.getString("MODE"))) {
			info.put("INFO_TOPIC", "RE:" + info.getString("INFO_TOPIC"));
		}
		setInfo(info);
	}

	public void updateMessage(IRequestCycle cycle) throws Exception {

		// INFO_TOPIC 主题
		String INFO_TOPIC = getParameter("INFO_TOPIC");
		// INFO_RECES 接收者,多个地址","隔开
		String INFO_RECES = getParameter("INFO_RECES");
		// INFO_CONTENT 信息内容
		String INFO_CONTENT = getParameter("INFO_CONTENT");

		if (INFO_TOPIC == null || "".equals(INFO_TOPIC)) {
			Utility.error("消息主题不能为空！");
		}
		if (INFO_RECES == null || "".equals(INFO_RECES)) {
			Utility.error("接收人员不能为空！");
		}
		if (INFO_CONTENT == null || "".equals(INFO_CONTENT)) {
			Utility.error("消息内容不能为空！");
		}

		INFO_CONTENT = InfoUtil.filterIllegalChar(INFO_CONTENT);
		// Receivers are comma-separated, so "1001,1002" becomes two entries.
		String[] recesArray = INFO_RECES.split(",");

		IData data = new DataMap();
		data.put("INFO_TOPIC", INFO_TOPIC);
		data.put("INFO_CONTENT", INFO_CONTENT);
		data.put("INFO_RECES", recesArray);
		// INFO_STATUS 消息状态
		data.put("INFO_STATUS", BizConstants.INFO.INFO_STATUS_NODELETE);

		// Unlike bulletin creation, no END_TIME is sent.
		ServiceFactory.call("SYS_Info_CreateMessage", createDataInput(data));
	}

}
