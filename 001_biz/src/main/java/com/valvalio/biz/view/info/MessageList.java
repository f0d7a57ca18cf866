/*
 * Lists and deletes messages for the current staff member. The query merges the "cond" form fields
 * with fixed filters (message type, not-deleted status and staff receiver) and calls the paged
 * service. It then gives the page the rows, the total count and the condition. Deletion has no
 * privilege check and sends the submitted page data as it is.
 */
package com.valvalio.biz.view.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.client.ServiceFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class MessageList extends BizPage {

	public abstract void setInfos(IDataset infos);

	public abstract void setInfosCount(long infosCount);

	public abstract void setCondition(IData condition);

	public void queryMessages(IRequestCycle cycle) throws Exception {
		IData data = getData("cond", true);
		data.put("INFO_TYPE", BizConstants.INFO.INFO_TYPE_MESSAGE);// 信息类型,1 消息 2 公告
		// The status is fixed here, so unlike the bulletin list, deleted messages cannot be
		// listed.
		data.put("INFO_STATUS", BizConstants.INFO.INFO_STATUS_NODELETE);
		// 接受对象操作员
		data.put("RECE_OBJ_TYPE", BizConstants.INFO.RECE_OBJ_TYPE_STAFF);
		data.put("RECE_OBJ", getVisit().getStaffId());

		IDataOutput output = ServiceFactory.call("SYS_Info_QueryMessages", createDataInput(data, "infonav"));

		setInfos(output.getData());
		setInfosCount(output.getDataCount());
		IData cond = getData("cond");
		setCondition(cond);
	}

	public void deleteMessages(IRequestCycle cycle) throws Exception {
		ServiceFactory.call("SYS_Info_DeleteMessages", createDataInput(getData()));
	}
}
