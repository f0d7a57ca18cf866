/*
 * Lists the bulletins addressed to the current staff member, and deletes bulletins under the
 * bulletin-edit privilege. The query merges the "cond" form fields with fixed filters for type,
 * receiver and status, and calls the paged service. It then gives the page the rows, the total
 * count and the condition to render.
 */
package com.valvalio.biz.view.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.util.Utility;
import com.valvalio.service.client.ServiceFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class BulletinList extends BizPage {

	public abstract void setInfos(IDataset infos);

	public abstract void setInfosCount(long infosCount);

	public abstract void setCondition(IData condition);

	public void queryBulletins(IRequestCycle cycle) throws Exception {
		// The status defaults to not-deleted when the form does not set cond_INFO_STATUS.
		String INFO_STATUS = getParameter("cond_INFO_STATUS", BizConstants.INFO.INFO_STATUS_NODELETE);

		IData data = getData("cond", true);
		data.put("INFO_TYPE", BizConstants.INFO.INFO_TYPE_BULLETIN);// 信息类型,1 消息 2 公告
		data.put("INFO_STATUS", INFO_STATUS);
		// 接受对象操作员
		data.put("RECE_OBJ_TYPE", BizConstants.INFO.RECE_OBJ_TYPE_STAFF);
		data.put("RECE_OBJ", getVisit().getStaffId());

		// When deleted bulletins are listed, the query also filters on INFO_AUTH, which is set to
		// the current staff id.
		if (BizConstants.INFO.INFO_STATUS_DELETED.equals(INFO_STATUS))
			data.put("INFO_AUTH", getVisit().getStaffId());

		// The result carries both rows and a count, and setInfosCount takes getDataCount rather
		// than the size of the returned rows.
		IDataOutput output = ServiceFactory.call("SYS_Info_QueryBulletins", createDataInput(data, "infonav"));

		setInfos(output.getData());
		setInfosCount(output.getDataCount());
		IData cond = getData("cond");
		setCondition(cond);
	}

	public void deleteBulletins(IRequestCycle cycle) throws Exception {

		if (hasPriv(BizConstants.INFO.PRIV_BULLETIN_EDIT)) {
			// The delete sends all submitted page data to the service, so whatever the form sent
			// decides which bulletins are deleted.
			ServiceFactory.call("SYS_Info_DeleteBulletins", createDataInput(getData()));
		} else {
			Utility.error("对不起，你没有权限进行该操作！");
		}
	}
}
