/*
 * Message-queue task that takes a queued parameter map and forwards it as a push through Sender.
 * The four string fields are read only if their keys are present and may stay null. CONTENT must
 * be an IData. The push is made only when CONTENT is present. doBefore accepts every task and
 * doAfter does nothing.
 */
package com.valvalio.biz.message.server.comet;

import com.valvalio.biz.message.server.comet.impl.Sender;
import com.valvalio.common.data.IData;
import com.valvalio.mq.client.Message;
import com.valvalio.mq.client.consume.AsyncTaskExecutor;

import java.util.Map;

import org.apache.log4j.Logger;

public class BizCometAsyncTask extends AsyncTaskExecutor {
	private static final transient Logger log = Logger.getLogger(BizCometAsyncTask.class);

	@Override
	public boolean doBefore(String taskId, Message message) {
		return true;
	}

	@Override
	public void doAfter() {
	}

	@Override
	public void doAsyncTask(String taskId, Map<String, Object> param) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(">>>>start comet task");
		}
		String sessionId = null;
		String staffId = null;
		String departCode = null;
		String eparchyCode = null;
		IData content = null;
		if (param.containsKey("SESSION_ID")) {
			sessionId = (String) param.get("SESSION_ID");
		}
		if (param.containsKey("STAFF_ID")) {
			staffId = (String) param.get("STAFF_ID");
		}
		if (param.containsKey("DEPART_CODE")) {
			departCode = (String) param.get("DEPART_CODE");
		}
		if (param.containsKey("EPARCHY_CODE")) {
			eparchyCode = (String) param.get("EPARCHY_CODE");
		}
		if (param.containsKey("CONTENT")) {
			// A CONTENT value that is not an IData throws ClassCastException out of the task.
			content = (IData) param.get("CONTENT");
		}
		// A task without CONTENT, or with a null one, is dropped silently.
		if (content != null) {
			Sender.sendMessage(sessionId, staffId, departCode, eparchyCode, content);
		}
		if (log.isDebugEnabled()) {
			log.debug(">>>>complete comet task");
		}
	}

}
