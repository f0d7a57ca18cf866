/*
 * Runs as an async message-queue task that takes routing keys and an IData payload from the task
 * parameter map and passes them to Sender.sendMessage. doBefore accepts every message and doAfter
 * does nothing, so doAsyncTask does all the work.
 */
package com.valvalio.biz.message.comet.server.impl;

import com.valvalio.common.data.IData;
import com.valvalio.mq.client.Message;
import com.valvalio.mq.client.consume.AsyncTaskExecutor;

import java.util.Map;

import org.apache.log4j.Logger;

public class SendTask extends AsyncTaskExecutor {
    private static final transient Logger log = Logger.getLogger(SendTask.class);

    public SendTask() {
        super();
    }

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

        // Each key is optional and stays null when absent. A present value of another type makes
        // the cast throw ClassCastException out of the task.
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
            content = (IData) param.get("CONTENT");
        }
        // Without CONTENT nothing is sent, even when routing keys are present.
        if (content != null) {
            Sender.sendMessage(sessionId, staffId, departCode, eparchyCode, content);
        }

        if (log.isDebugEnabled()) {
            log.debug(">>>>complete comet task");
        }
    }

}
