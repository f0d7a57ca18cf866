/*
 * Builds the AJAX payload for the page. It holds the comet server address for the staff member's
 * eparchy code, the session and staff identity, and a MSGS list of unread items. Each unread
 * record is cut down to TYPE, TOPIC and INFO_ID, with TYPE mapped from INFO_TYPE. If the service
 * call or the loop fails, the error is logged and MSGS keeps whatever was collected, so the
 * payload is still set.
 */
package com.valvalio.biz.view.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.view.BizCachedPage;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.service.client.ServiceFactory;

import org.apache.log4j.Logger;
import org.apache.tapestry.IRequestCycle;

public abstract class MessageHandler extends BizCachedPage {

	private static final transient Logger log = Logger
			.getLogger(MessageHandler.class);

	public void loadMessage(IRequestCycle cycle) throws Exception {

		IData ajaxData = new DataMap();
		// The comet address is a static value looked up by the current staff member's eparchy
		// code.
		String COMET_SERVER_ADDR = pageutil.getStaticValue(
				"COMET_SERVER_ADDR", getVisit().getStaffEparchyCode());
		ajaxData.put("COMET_SERVER_ADDR", COMET_SERVER_ADDR);
		ajaxData.put("SESSION_ID", getSession().getId());
		ajaxData.put("STAFF_ID", getVisit().getStaffId());
		ajaxData.put("STAFF_DEPART_CODE", getVisit().getDepartCode());
		ajaxData.put("STAFF_EPARCHY_CODE", getVisit().getStaffEparchyCode());

		IDataset ret = new DatasetList();
		// The unread query is sent with an empty condition map and no filter fields of its own.
		IData condData = new DataMap();
		try {
			IDataOutput outInfo = ServiceFactory.call("SEC_InfoMgr_QueryNoReadInfos",
					createDataInput(condData));
			if (outInfo != null) {
				IDataset messages = outInfo.getData();
				if (messages != null && messages.size() > 0) {
					String type = null;
					String INFO_TYPE = null;
					for (Object inst : messages) {
						IData data = (IData) inst;
						IData message = new DataMap();
						INFO_TYPE = data.getString("INFO_TYPE");
						// The message and bulletin info types map to their own message-type
						// constants for the client.
						if (BizConstants.INFO.INFO_TYPE_MESSAGE.equals(INFO_TYPE)) {
							type = BizConstants.MESSAGE.MSGTYPE_MESSAGE;
						} else if (BizConstants.INFO.INFO_TYPE_BULLETIN.equals(INFO_TYPE)) {
							type = BizConstants.MESSAGE.MSGTYPE_BULLETIN;
						}
						message.put("TYPE", type);
						// Missing topics and ids default to empty strings, so each item always has
						// both keys.
						message.put("TOPIC", data.getString("INFO_TOPIC", ""));
						message.put("INFO_ID", data.getString("INFO_ID", ""));
						ret.add(message);
					}
				}
			}
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so the page still receives the base fields.
			log.error(ex);
		}

		ajaxData.put("MSGS", ret);
		setAjax(ajaxData);
	}
}
